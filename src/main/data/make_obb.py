#!/usr/bin/env python3
"""Makes the sample main expansion file: a zip of stories/<file> and authors/<file>.

Usage: make_obb.py DATA_DIR OUT_DIR ANDROID_MANIFEST

Story files are stored in the line order that the app's reader restores: StoryManager reads the
lines and DataDecryptor.decrypt swaps them back, so each file here gets those swaps in reverse.
Entries are stored uncompressed with fixed times, so the zip has the same size on every machine
(R.integer.expansion_file_size).
"""
import math
import os
import re
import sys
import zipfile


def decrypt_swaps(size):
    """The (i, j) swaps DataDecryptor.decrypt makes on a list of this size, in its order."""
    swaps = []
    gap = 1
    while gap <= 2 * math.log(size) + 1:
        forward = True
        i = 0
        while i < size - gap:
            if i % gap == 0 and gap != 1 and i != 0:
                if forward:
                    i += gap
                    forward = False
                    continue
                forward = True
            swaps.append((i, i + gap))
            if gap == 1:
                i += 1
            i += 1
        gap += 1
    return swaps


def stored_order(text):
    lines = text.split("\n")
    for i, j in reversed(decrypt_swaps(len(lines))):
        lines[i], lines[j] = lines[j], lines[i]
    # Every line ends with a newline, so a last line that is empty is read back too.
    return "".join(line + "\n" for line in lines)


def entry(name):
    info = zipfile.ZipInfo(name, date_time=(1980, 1, 1, 0, 0, 0))
    info.compress_type = zipfile.ZIP_STORED
    info.create_system = 3
    info.external_attr = 0o644 << 16
    return info


def main(data_dir, out_dir, manifest):
    with open(manifest, encoding="utf-8") as f:
        version_code = re.search(r'android:versionCode="(\d+)"', f.read()).group(1)
    out = os.path.join(out_dir, "main.%s.com.nortevex.homelib2_free.obb" % version_code)
    with zipfile.ZipFile(out, "w") as z:
        for name in sorted(os.listdir(os.path.join(data_dir, "stories"))):
            with open(os.path.join(data_dir, "stories", name), encoding="utf-8") as f:
                text = f.read().rstrip("\n")
            z.writestr(entry("stories/" + name), stored_order(text).encode("utf-8"))
        for name in sorted(os.listdir(os.path.join(data_dir, "authors"))):
            with open(os.path.join(data_dir, "authors", name), "rb") as f:
                z.writestr(entry("authors/" + name), f.read())
    print("%s: %d bytes" % (out, os.path.getsize(out)))


if __name__ == "__main__":
    main(*sys.argv[1:4])
