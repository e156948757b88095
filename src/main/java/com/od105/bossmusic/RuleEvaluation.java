/*
 * Holds whether a condition matched, plus an unmodifiable list of PASS or FAIL trace lines.
 */
package com.od105.bossmusic;

import java.util.List;

public record RuleEvaluation(boolean matches, List<String> trace) {
    public RuleEvaluation {
        trace = List.copyOf(trace);
    }

    public static RuleEvaluation of(boolean matches, String detail) {
        return new RuleEvaluation(matches, List.of((matches ? "PASS " : "FAIL ") + detail));
    }
}
