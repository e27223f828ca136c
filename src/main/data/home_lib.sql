-- The bundled library database (asset home_lib.sqlite, made by the build with sqlite3).
-- homelib.version must equal DataManager.DATABASE_VERSION.
CREATE TABLE homelib (id INTEGER PRIMARY KEY, version INTEGER);
CREATE TABLE author (id INTEGER PRIMARY KEY, name TEXT, file TEXT, born TEXT, dead TEXT, wiki TEXT, featured INTEGER, shortName TEXT, categoryId INTEGER);
CREATE TABLE story (id INTEGER PRIMARY KEY, authorId INTEGER, authorName TEXT, name TEXT, file TEXT, categoryId INTEGER);
CREATE TABLE chapter (id INTEGER PRIMARY KEY, storyId INTEGER, name TEXT);

INSERT INTO homelib VALUES (1, 7);

INSERT INTO author VALUES (1, 'Чехов Антон Павлович', 'author1.png', '1860', '1904', 'https://ru.wikipedia.org/wiki/Чехов,_Антон_Павлович', 0, 'Чехов А. П.', 0);
INSERT INTO author VALUES (2, 'Пушкин Александр Сергеевич', 'author2.png', '1799', '1837', 'https://ru.wikipedia.org/wiki/Пушкин,_Александр_Сергеевич', 1, 'Пушкин А. С.', 0);
INSERT INTO author VALUES (3, 'Гоголь Николай Васильевич', 'author3.png', '1809', '1852', 'https://ru.wikipedia.org/wiki/Гоголь,_Николай_Васильевич', 0, 'Гоголь Н. В.', 0);
INSERT INTO author VALUES (4, 'Лермонтов Михаил Юрьевич', 'author4.png', '1814', '1841', '', 0, 'Лермонтов М. Ю.', 0);
INSERT INTO author VALUES (5, 'Тургенев Иван Сергеевич', 'author5.png', '1818', '', NULL, 0, 'Тургенев И. С.', 0);
INSERT INTO author VALUES (6, 'Крылов Иван Андреевич', 'author6.png', '', '1844', NULL, 0, 'Крылов И. А.', 0);
INSERT INTO author VALUES (7, 'Неизвестный автор', 'author7.png', NULL, NULL, NULL, 0, 'Неизвестный автор', 0);
INSERT INTO author VALUES (8, 'По Эдгар Аллан', 'author8.png', '1809', '1849', 'https://ru.wikipedia.org/wiki/По,_Эдгар_Аллан', 0, 'По Э. А.', 1);
INSERT INTO author VALUES (9, 'Уайльд Оскар', 'author9.png', '1854', '1900', 'https://ru.wikipedia.org/wiki/Уайльд,_Оскар', 1, 'Уайльд О.', 1);

INSERT INTO story VALUES (1, 1, 'Чехов Антон Павлович', 'Смерть чиновника', 'chekhov_smert_chinovnika.txt', 0);
INSERT INTO story VALUES (2, 1, 'Чехов Антон Павлович', 'Толстый и тонкий', 'chekhov_tolstyi_i_tonkii.txt', 0);
INSERT INTO story VALUES (3, 2, 'Пушкин Александр Сергеевич', 'Выстрел', 'pushkin_vystrel.txt', 0);
INSERT INTO story VALUES (4, 3, 'Гоголь Николай Васильевич', 'Нос', 'gogol_nos.txt', 0);
INSERT INTO story VALUES (5, 4, 'Лермонтов Михаил Юрьевич', 'Тамань', 'lermontov_taman.txt', 0);
INSERT INTO story VALUES (6, 5, 'Тургенев Иван Сергеевич', 'Муму', 'turgenev_mumu.txt', 0);
INSERT INTO story VALUES (7, 6, 'Крылов Иван Андреевич', 'Ворона и Лисица', 'krylov_vorona_i_lisica.txt', 0);
INSERT INTO story VALUES (8, 7, 'Неизвестный автор', 'Колобок', 'kolobok.txt', 0);
INSERT INTO story VALUES (9, 8, 'По Эдгар Аллан', 'Сердце-обличитель', 'poe_tell_tale_heart.txt', 1);
INSERT INTO story VALUES (10, 9, 'Уайльд Оскар', 'Счастливый принц', 'wilde_happy_prince.txt', 1);

INSERT INTO chapter VALUES (1, 3, 'Глава первая');
INSERT INTO chapter VALUES (2, 3, 'Глава вторая');
