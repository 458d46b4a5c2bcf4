package com.miribex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
*   Prints indented messages to the console and reads
*   input lines from stdin.
*/
public class ConsolePrinter {

    public static final int DEFAULT_INDENTS     = 6;

    protected BufferedReader in;
    protected String helpMessage, outputIndent, inputPrompt;

    public ConsolePrinter() { this(DEFAULT_INDENTS, "", ">"); }

    public ConsolePrinter(int indents, String help, String prompt) {
        in = new BufferedReader(new InputStreamReader(System.in));
        setHelpMessage(help);
        setIndent(indents);
        setInputPrompt(prompt);
    }

    public void setInputPrompt(String prompt) { inputPrompt = prompt; }

    public void setHelpMessage(String msg) { helpMessage = msg; }

    public void setIndent(int indents) {
        outputIndent = "";
        for (int i = 0; i < indents; i++) { outputIndent += " "; }
    }

    public void printHelp() {
		println(helpMessage);
	}

    /**   Print a blank line */
    public void println() {
        println("");
    }

   public void println(String msg) {
        // Carriage returns are dropped and each line break gets the indent, so with an indent of
        // 2, "a\nb" prints as "  a" and "  b".
        String msgIndented = msg.replace("\r", "").replace("\n", "\n" + outputIndent);
        System.out.println(outputIndent + msgIndented);
    }

    public void printlnNoIndent(String msg) { System.out.println(msg); }

    public String readInputLine() {
        for (;;) {
            if (inputPrompt != null) {
                // The prompt has no line end, so it is flushed to show it while readLine blocks.
                System.out.print(inputPrompt); System.out.flush();
            }
            // A failed read is retried, with the prompt shown again.
            try {
                String line = in.readLine();
                if (line == null) {
                    // At end of input no command can follow, so the thread sleeps rather than
                    // prompting again at once, and the process runs on until it is stopped.
                    try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException ie) {}
                    continue;
                }
                return line.trim();
            } catch (IOException ioe) {}
        }
    }

}
