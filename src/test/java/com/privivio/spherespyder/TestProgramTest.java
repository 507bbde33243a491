package com.privivio.spherespyder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Plays the console program through its stdin, choosing each command from what it printed. */
public class TestProgramTest {

    /** A stdin that asks for its next line only when the program reads, after its last printout. */
    private static class Player extends InputStream {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] line = new byte[0];
        int pos;
        int step;
        String refused, legal;
        boolean noMove;

        String next(String printed) {
            switch (step++) {
                case 0: return "p";
                case 1:
                    // the first card on the board that is not an ace
                    Matcher m = Pattern.compile("(?m)(?:^|\t)(?!A-)[^\ts]+-(\\d+)").matcher(printed);
                    m.find();
                    refused = m.group(1);
                    return "h";
                case 2:
                    Matcher h = Pattern.compile("Available: (\\d+) go\n(\\d+)?").matcher(printed);
                    h.find();
                    noMove = h.group(1).equals("0");
                    legal = h.group(2);
                    return noMove ? "e" : refused;
                case 3: return legal;
                case 4: return "b";
                case 5: return "what";
                case 6: return "e";
                default: return null;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (pos == line.length) {
                String s = next(out.toString());
                if (s == null) return -1;
                out.write('>');
                line = (s + "\n").getBytes();
                out.write(line, 0, line.length);
                pos = 0;
            }
            int n = Math.min(len, line.length - pos);
            System.arraycopy(line, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public int read() {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0];
        }
    }

    @Test
    public void playsAGameTypedOnStdin() {
        InputStream in = System.in;
        PrintStream out = System.out;
        Player player = null;
        try {
            // a deal can offer no move at all; deal again until one does
            for (int deal = 0; deal < 100 && (player == null || player.noMove); deal++) {
                player = new Player();
                System.setIn(player);
                System.setOut(new PrintStream(player.out, true));
                com.privivio.spherespyder.Test.main(new String[0]);
            }
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String[] replies = player.out.toString().split(">");
        assertEquals(8, replies.length);
        assertTrue(replies[1].contains("Holders: \n"));
        assertTrue(replies[3].startsWith(player.refused + "\nIncorrect move"));
        // the ace leaves its cell for the holder, and b takes it back
        assertTrue(replies[4].contains("Holders: A\n"));
        assertTrue(replies[1].contains("A-" + player.legal + "\t"));
        assertTrue(!replies[4].contains("A-" + player.legal + "\t"));
        assertEquals(replies[1].substring(2), replies[5].substring(2));
        assertTrue(replies[6].endsWith("Error command\n"));
        assertEquals("e\n", replies[7]);
    }
}
