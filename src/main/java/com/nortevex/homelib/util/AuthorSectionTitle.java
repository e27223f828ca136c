/*
 * Makes an Author whose only value is the title, with id -1.
 */
package com.nortevex.homelib.util;

import com.nortevex.homelib.model.Author;

public class AuthorSectionTitle extends Author {

    public AuthorSectionTitle(String title) {
        super(-1, title, null, null, null, null, false, null);
    }

}
