/*
 * One pack-loading problem; toString prints it as, for example, ERROR [file.json/ns:id] message,
 * leaving out the rule part when there is none.
 */
package com.od105.bossmusic;

public record RuleValidationIssue(Severity severity, String source, String rule, String message) {
    public enum Severity { ERROR, WARNING }
    @Override public String toString() { return severity + " [" + source + (rule == null ? "" : "/" + rule) + "] " + message; }
}
