// A small working stand-in for the company server: this part runs the app's T-SQL batches.
package stubs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a T-SQL batch statement by statement: plain statements as they are, and
 * {@code IF [NOT] EXISTS (SELECT ...) statement [ELSE statement]} by running the SELECT and then
 * the branch it picks. Statements end at ';' or at the words IF / ELSE; text in 'quotes' (with ''
 * inside), "quotes" and [brackets] never splits.
 */
final class TSql {
    private final String s;
    private int pos;

    private TSql(String sql) {
        s = sql;
    }

    static void run(Connection db, String sql) throws SQLException {
        if (sql == null) return;
        TSql t = new TSql(sql);
        try (Statement st = db.createStatement()) {
            while (t.skip()) {
                if (t.word("ELSE")) throw new SQLException("ELSE without IF at " + t.pos);
                if (!t.word("IF")) {
                    exec(st, t.statement());
                    continue;
                }
                boolean not = t.word("NOT");
                if (!t.word("EXISTS")) throw new SQLException("EXISTS expected after IF at " + t.pos);
                String select = t.parens(), then = t.statement(), other = t.word("ELSE") ? t.statement() : "";
                boolean found;
                try (ResultSet rs = st.executeQuery(select)) {
                    found = rs.next();
                }
                exec(st, found != not ? then : other);
            }
        }
    }

    private static void exec(Statement st, String sql) throws SQLException {
        if (!sql.isEmpty()) st.execute(sql);
    }

    /** Skips blanks and ';'; false at the end. */
    private boolean skip() {
        while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ';')) pos++;
        return pos < s.length();
    }

    /** Takes the word w (any case) if it comes next. */
    private boolean word(String w) {
        skip();
        if (!atWord(w)) return false;
        pos += w.length();
        return true;
    }

    private boolean atWord(String w) {
        int end = pos + w.length();
        return s.regionMatches(true, pos, w, 0, w.length()) && (pos == 0 || !isName(s.charAt(pos - 1)))
                && (end >= s.length() || !isName(s.charAt(end)));
    }

    private static boolean isName(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    /** The text up to the next ';', IF or ELSE. */
    private String statement() {
        int start = pos;
        while (pos < s.length() && s.charAt(pos) != ';' && !atWord("IF") && !atWord("ELSE")) pos = past(pos);
        return s.substring(start, pos).trim();
    }

    /** The text inside the parentheses that come next. */
    private String parens() throws SQLException {
        skip();
        if (pos >= s.length() || s.charAt(pos) != '(') throw new SQLException("( expected after EXISTS at " + pos);
        int start = ++pos, depth = 1;
        while (pos < s.length() && depth > 0) {
            char c = s.charAt(pos);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            pos = past(pos);
        }
        if (depth > 0) throw new SQLException("Unclosed ( after EXISTS");
        return s.substring(start, pos - 1);
    }

    /** The index just past the quoted text or [name] that starts at i, else i + 1. */
    private int past(int i) {
        char open = s.charAt(i);
        if (open != '\'' && open != '"' && open != '[') return i + 1;
        int end = s.indexOf(open == '[' ? ']' : open, i + 1);
        return end < 0 ? s.length() : end + 1;
    }
}
