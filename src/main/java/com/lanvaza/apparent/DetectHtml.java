/*
 * Decides whether a message body counts as HTML by searching anywhere in it with one
 * case-insensitive pattern; a null body is never HTML.
 */
package com.lanvaza.apparent;

import java.util.regex.Pattern;

/**
 * Tells an HTML message body from plain text: a body is HTML when it holds a start or end tag, a
 * comment or doctype, or a named or numeric character entity.
 */
public class DetectHtml {
    private static final Pattern HTML = Pattern.compile(
            "</?[a-zA-Z][a-zA-Z0-9]*(\\s+[^<>]*)?/?>|<!--|<!DOCTYPE|&([a-zA-Z]+|#[0-9]+|#x[0-9a-fA-F]+);",
            Pattern.CASE_INSENSITIVE);

    public static boolean isHtml(String s) {
        return s != null && HTML.matcher(s).find();
    }
}
