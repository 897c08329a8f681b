package com.chat.base.utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatUrlUtils {
    private static final Pattern CANDIDATE = Pattern.compile("(?i)(?:https?://|www\\.)[^\\s\\u0000-\\u001f<>，。；：！？'\"‘’“”]+");
    private static final String SIMPLE_TRAILING = ",.;:!?，。；：！？'\"‘’“”";

    private ChatUrlUtils() {
    }

    public static List<Match> find(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        List<Match> result = new ArrayList<>();
        Matcher matcher = CANDIDATE.matcher(text);
        while (matcher.find()) {
            int end = trimEnd(text, matcher.start(), matcher.end());
            if (end <= matcher.start()) {
                continue;
            }
            String raw = text.substring(matcher.start(), end);
            String normalized = normalize(raw);
            if (normalized != null) {
                result.add(new Match(matcher.start(), end, raw, normalized));
            }
        }
        return result;
    }

    public static String normalize(String candidate) {
        if (candidate == null) {
            return null;
        }
        String value = candidate.trim();
        if (value.regionMatches(true, 0, "www.", 0, 4)) {
            value = "https://" + value;
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return null;
            }
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return null;
            }
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                return null;
            }
            // Intent schemes match case-sensitively, so the scheme is returned in lower case.
            return scheme + value.substring(scheme.length());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int trimEnd(String text, int start, int end) {
        while (end > start) {
            char last = text.charAt(end - 1);
            if (SIMPLE_TRAILING.indexOf(last) >= 0) {
                end--;
                continue;
            }
            if (last == ')' && count(text, start, end, ')') > count(text, start, end, '(')) {
                end--;
                continue;
            }
            if (last == '）' && count(text, start, end, '）') > count(text, start, end, '（')) {
                end--;
                continue;
            }
            if (last == ']' && count(text, start, end, ']') > count(text, start, end, '[')) {
                end--;
                continue;
            }
            if (last == '}' && count(text, start, end, '}') > count(text, start, end, '{')) {
                end--;
                continue;
            }
            break;
        }
        return end;
    }

    private static int count(String text, int start, int end, char value) {
        int total = 0;
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == value) {
                total++;
            }
        }
        return total;
    }

    public static final class Match {
        public final int start;
        public final int end;
        public final String raw;
        public final String normalized;

        Match(int start, int end, String raw, String normalized) {
            this.start = start;
            this.end = end;
            this.raw = raw;
            this.normalized = normalized;
        }
    }
}
