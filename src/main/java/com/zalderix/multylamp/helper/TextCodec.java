package com.zalderix.multylamp.helper;

import java.nio.charset.Charset;

public class TextCodec {
    /**
     * The first of UTF-8, GBK and ISO-8859-1 whose round trip keeps the text, or "unknown".
     */
    public static String guessEncoding(String text) {
        for (String name : new String[]{"UTF-8", "GBK", "ISO-8859-1"}) {
            Charset charset = Charset.forName(name);
            if (text.equals(new String(text.getBytes(charset), charset))) {
                return name;
            }
        }
        return "unknown";
    }
}
