package com.drabevel.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the judge bubble draws. {@link #parse} builds it from the JSON sent by the web side;
 * {@link #blank} and {@link #gone} are the two states the bubble shows when it has nothing from the app.
 */
final class BubbleState {

    String mode = "msg";
    String kind = "solo";
    String text = "–";
    String cap = "";
    String dot = "offline";
    boolean ring;
    int alert;

    String title = "TopCut X";
    String sub = "";
    Side a = new Side();
    Side b = new Side();
    /** Labels of the four finish buttons. */
    final String[] fin = {"SPIN", "OVER", "BURST", "XTREME"};
    String pen = "⚠ +1";

    String undo = "↶ Undo";
    boolean undoOn;
    String ok = "";
    boolean okOn;
    String okAct = "";
    boolean okWarn;

    /** A one-line note; empty when there is none. */
    String status = "";
    String tone = "info";
    String sAct = "";
    String sBtn = "";
    String msg = "";

    /** The app process is gone. */
    static BubbleState gone() {
        BubbleState s = new BubbleState();
        s.text = "!";
        s.dot = "error";
        s.msg = "TopCut X was closed. Open it to keep scoring — nothing you tapped before was lost.";
        return s;
    }

    /** Nothing has arrived yet. */
    static BubbleState blank() {
        BubbleState s = new BubbleState();
        s.msg = "Waiting for the judge screen…";
        return s;
    }

    /**
     * A copy of this state whose status line reports {@code n} taps that could not be delivered,
     * with an action to open the app.
     */
    BubbleState notSent(int n) {
        // Builds a fresh state rather than cloning, so every field must be listed here; a field
        // added to the class and left out falls back to its default in the copy.
        BubbleState s = new BubbleState();
        s.mode = mode;
        s.kind = kind;
        s.text = text;
        s.cap = cap;
        // The dot and the status line are forced to the error look whatever this state showed.
        s.dot = "error";
        s.ring = ring;
        s.alert = alert;
        s.title = title;
        s.sub = sub;
        // The two sides are the same objects as in this state, not copies, so a change to one side
        // shows in both states.
        s.a = a;
        s.b = b;
        // fin is final, so the labels are copied into the new state's own array rather than the
        // array being shared.
        System.arraycopy(fin, 0, s.fin, 0, 4);
        s.pen = pen;
        s.undo = undo;
        s.undoOn = undoOn;
        s.ok = ok;
        s.okOn = okOn;
        s.okAct = okAct;
        s.okWarn = okWarn;
        // Singular wording for exactly one tap; any other n, zero included, uses the plural.
        s.status = n == 1 ? "1 tap not sent — open TopCut X" : n + " taps not sent — open TopCut X";
        s.tone = "error";
        s.sAct = "open";
        s.sBtn = "Open";
        s.msg = msg;
        return s;
    }

    static BubbleState parse(JSONObject o) {
        BubbleState s = new BubbleState();
        // With no object the result keeps every default, the same as an empty object would.
        if (o == null) return s;

        // Only real JSON strings replace a default; {"text":5} leaves text as "–".
        s.mode = str(o, "mode", s.mode);
        s.kind = str(o, "kind", s.kind);
        s.text = str(o, "text", s.text);
        s.cap = str(o, "cap", s.cap);
        s.dot = str(o, "dot", s.dot);
        s.ring = o.optBoolean("ring", false);
        s.alert = o.optInt("alert", 0);

        s.title = str(o, "title", s.title);
        s.sub = str(o, "sub", s.sub);
        s.a = side(o.optJSONObject("a"));
        s.b = side(o.optJSONObject("b"));
        JSONArray fin = o.optJSONArray("fin");
        if (fin != null) {
            // Only the first four entries are read, and a non-string entry keeps that slot's
            // default label.
            for (int i = 0; i < 4 && i < fin.length(); i++) {
                Object v = fin.opt(i);
                if (v instanceof String) s.fin[i] = (String) v;
            }
        }
        s.pen = str(o, "pen", s.pen);

        s.undo = str(o, "undo", s.undo);
        s.undoOn = o.optBoolean("undoOn", false);
        s.ok = str(o, "ok", s.ok);
        s.okOn = o.optBoolean("okOn", false);
        s.okAct = str(o, "okAct", s.okAct);
        s.okWarn = o.optBoolean("okWarn", false);

        s.status = str(o, "status", s.status);
        s.tone = str(o, "tone", s.tone);
        s.sAct = str(o, "sAct", s.sAct);
        s.sBtn = str(o, "sBtn", s.sBtn);
        s.msg = str(o, "msg", s.msg);
        return s;
    }

    private static Side side(JSONObject o) {
        Side side = new Side();
        if (o == null) return side;
        side.name = str(o, "name", side.name);
        side.sub = str(o, "sub", side.sub);
        side.score = str(o, "score", side.score);
        JSONArray fin = o.optJSONArray("fin");
        if (fin != null) {
            for (int i = 0; i < 4 && i < fin.length(); i++) {
                side.fin[i] = fin.optBoolean(i, false);
            }
        }
        side.pen = o.optBoolean("pen", false);
        side.penNote = str(o, "penNote", side.penNote);
        side.ask = str(o, "ask", side.ask);
        side.warn = str(o, "warn", side.warn);

        // These three default to empty whatever the Side defaults are.
        side.team = str(o, "team", "");
        side.tno = str(o, "tno", "");
        side.who = str(o, "who", "");
        // A logo that is not an acceptable http(s) URL is dropped here.
        String logo = str(o, "logo", "");
        side.logo = BubbleTeamLook.okLogo(logo) ? logo : "";
        side.ini = str(o, "ini", side.ini);
        // An invalid or missing colour is stored as zero; the side fallback is chosen later by
        // BubbleTeamLook.colour.
        side.col = BubbleTeamLook.parseColour(str(o, "col", ""));
        return side;
    }

    /** The string value of {@code key}, or {@code dflt} when it is missing or not a string. */
    private static String str(JSONObject o, String key, String dflt) {
        Object v = o.opt(key);
        return v instanceof String ? (String) v : dflt;
    }

    /** One side of a pair. */
    static final class Side {
        String name = "";
        String sub = "";
        String score = "";
        final boolean[] fin = new boolean[4];
        boolean pen;
        String penNote = "";
        String ask = "";
        String warn = "";
        String team = "";
        String tno = "";
        String who = "";
        /** Logo URL, or empty when none was sent or it was rejected. */
        String logo = "";
        String ini = "";
        /** The side's colour as opaque ARGB, or zero when none valid was sent. */
        int col;
    }
}
