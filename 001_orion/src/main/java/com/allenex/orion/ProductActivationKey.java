/*
 * Holds a 20-character activation key, either drawn at random from digits and uppercase letters or
 * parsed from user text, and prints it as four five-character blocks joined by a separator.
 * Parsing checks the length, strips separators only when the input is longer than 20 characters,
 * then checks the characters.
 */
package com.allenex.orion;

import java.security.SecureRandom;

public class ProductActivationKey {

    public static final String STANDARD_BLOCK_SEP = "-";

    public static final int PAK_BLOCKS = 4;
    public static final int PAK_BLOCK_LENGTH = 5;

    private static final String PAK_ALPHA = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String key;

    /**
     * One generator shared by every instance, so each new random key draws from the same source.
     */
    private static SecureRandom random = new SecureRandom();

    public ProductActivationKey() {
        this.key = genRandomBlock(PAK_BLOCKS * PAK_BLOCK_LENGTH);
    }

    /**
     * A null pak fails at pak.length() with a NullPointerException, not an OrionException.
     */
    public ProductActivationKey(String pak, String sep) throws OrionException {
        // PAK we expect is 20 characters
        if (pak.length() < (PAK_BLOCKS * PAK_BLOCK_LENGTH))
            throw new OrionException("Invalid key size");

        String k = pak;
        // We got something longer than PAK, assume separators and strip them off
        if (k.length() > (PAK_BLOCKS * PAK_BLOCK_LENGTH)) {
            // Upper-casing happens only on this path, so a bare 20-character key keeps its case.
            // Example: "abcde-12345-fghij-67890" (23 characters) with a null sep loses its three
            // dashes and becomes "ABCDE12345FGHIJ67890".
            k = k.replace((sep == null || sep.isEmpty()) ? STANDARD_BLOCK_SEP : sep, "").toUpperCase();
        }

        if (k.length() != PAK_BLOCKS * PAK_BLOCK_LENGTH)
            throw new OrionException("Invalid key size");

        this.key = k;

        // Letters of either case pass this check.
        if (!this.key.matches("[a-zA-Z\\d]{" + (PAK_BLOCKS * PAK_BLOCK_LENGTH) + "}"))
            throw new OrionException("Invalid characters in key");

    }

    public String asString(String sep) {
        // An empty separator is kept here, giving the 20 characters unbroken, while the
        // constructor swaps an empty one for the dash.
        String blockSep = (sep == null) ? STANDARD_BLOCK_SEP : sep;
        // Four blocks and three separators: with "-" the capacity is 4*(5+1)-1 = 23.
        StringBuilder sb = new StringBuilder(PAK_BLOCKS * (PAK_BLOCK_LENGTH + blockSep.length()) - blockSep.length());

        sb.append(this.key.substring(0, PAK_BLOCK_LENGTH));

        for (int i = 1; i < PAK_BLOCKS; i++) {
            sb.append(blockSep);
            sb.append(this.key.substring(i * PAK_BLOCK_LENGTH, (i + 1) * PAK_BLOCK_LENGTH));
        }

        return sb.toString();
    }

    private String genRandomBlock(int size) {

        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++)
            sb.append(PAK_ALPHA.charAt(random.nextInt(PAK_ALPHA.length())));

        return sb.toString();
    }

    @Override
    public String toString() {
        return this.asString(null);
    }
}
