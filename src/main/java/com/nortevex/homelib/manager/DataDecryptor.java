/*
 * Restores a text from a list of lines that were shuffled by swaps at growing distances, then
 * joins the lines with newlines.
 */
package com.nortevex.homelib.manager;

import java.util.List;

public class DataDecryptor {

    private static final String ALGO = "AES";
    private static final byte[] keyValue = new byte[] { 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_' };

    // Restores the original line order by undoing the swaps made at increasing distances
    public static String decrypt(List<String> list) {
        int gap = 1;

        // Gaps run from 1 up to 2·ln(n)+1; for 3 lines that limit is about 3.2, giving gaps 1, 2
        // and 3.
        while (gap <= 2 * Math.log(list.size() ) + 1) {
            boolean forward = true;
            for (int i = 0; i < list.size() - gap; i++) {
                // For gaps above 1, indexes move in blocks of gap length, alternately swapping one
                // block and skipping the next.
                if (i % gap == 0 && gap != 1 && i != 0) {
                    if (forward) {
                        i += gap - 1;
                        forward = false;
                        continue;
                    } else {
                        forward = true;
                    }
                }
                String tmp = list.get(i + gap);
                list.set(i + gap, list.get(i));
                list.set(i, tmp);
                // With gap 1 the extra step swaps disjoint pairs: (0,1), (2,3) and so on.
                if (gap == 1) {
                    i++;
                }
            }
            gap++;
        }
        StringBuilder builder = new StringBuilder();
        for (String s : list) {
            builder.append(s).append('\n');
        }
        // Drops the last newline; an empty list leaves nothing to drop and this throws
        // StringIndexOutOfBoundsException.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }
}
