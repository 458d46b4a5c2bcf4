/*
 * Filters and prints log messages against one process-wide threshold level. Messages ranked below
 * the current level are dropped. PRODUCTION messages go to the console printer when one is set,
 * and everything else goes to standard output.
 */
package com.miribex.store.raft.util;

import com.miribex.util.ConsolePrinter;

public class Log {

    private static ConsolePrinter cp;

    public static synchronized void setConsole(ConsolePrinter cpr) {
        cp = cpr;
    }

    public enum Level {
        INFO(0), DEBUG(1), PRODUCTION(2);
        private final int val;

        Level(int i) {
            val = i;
        }
    }

    private static Level level = Level.PRODUCTION;
    private static boolean isVerbose;

    public static synchronized void setLevel(Level l) {
        level = l;
        isVerbose = level.val == Level.INFO.val;
    }

    public static boolean isVerbose() {
        return isVerbose;
    }

    public static void log(String s) {
        log(s, Level.INFO);
    }

    public static void log(String s, Level l) {
        // Ranks are INFO 0, DEBUG 1 and PRODUCTION 2, so with the default PRODUCTION threshold
        // only PRODUCTION messages pass.
        if (l.val < level.val) {
            return;
        }
        if (l == Level.PRODUCTION && cp != null) {
            cp.println(s);
        }
        else {
            System.out.println(s);
        }
    }

    public static void debug(String s) {
        if (Level.DEBUG.val < level.val) {
            return;
        }
        System.out.println(s);
    }

}
