/*
 * Tests PushMessage's raw text form: a date and time, a bar, a subject ended by ##, then the text,
 * where [CRLF] stands for a line break. The tests check parsing with surrounding spaces, missing
 * parts and a bad date, check that toRawText parses back to the same date and text, and check that
 * sorting puts the newest message first.
 */
package at.dorvimex.InntalApp.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushMessageTest {

    private static PushMessage raw(String text) throws ParseException {
        PushMessage message = new PushMessage();
        message.fromRawText(text);
        return message;
    }

    @Test
    public void rawTextGivesDateSubjectAndText() throws Exception {
        // Outer spaces are trimmed; only the first bar and the first ## split the line, so later
        // ones stay in the text.
        PushMessage message = raw("  10.12.2026 10:30|Kursbeginn##Montag[CRLF]um 8 Uhr|pünktlich##  ");

        assertEquals("10.12.2026 10:30", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(message.getDateSent()));
        assertEquals("Kursbeginn", message.getSubject());
        assertEquals("Montag\r\num 8 Uhr|pünktlich##", message.getText());
    }

    @Test
    public void rawTextReadsBackWhatToRawTextWrote() throws Exception {
        PushMessage message = raw("10.12.2026 14:30|Kursbeginn##Montag[CRLF]um 8 Uhr");
        // Round trip: the written form must parse back to an equal date and to the same text with
        // its real line break.
        PushMessage again = raw(message.toRawText());

        assertEquals(message.getDateSent(), again.getDateSent());
        assertEquals("Montag\r\num 8 Uhr", again.getText());
    }

    @Test
    public void rawTextWithoutDateOrSubject() throws Exception {
        long before = System.currentTimeMillis();
        PushMessage message = raw("Nur Text");
        assertEquals("", message.getSubject());
        assertEquals("Nur Text", message.getText());
        // Without a date the message takes the current time, so it is no earlier than the time
        // read before parsing.
        assertTrue(message.getDateSent().getTime() >= before);

        message.setSubject("Alt");
        message.fromRawText("01.12.2026 09:15|Ohne Betreff");
        // A raw text without ## leaves the subject set before in place.
        assertEquals("Alt", message.getSubject());
        assertEquals("Ohne Betreff", message.getText());
    }

    @Test(expected = ParseException.class)
    public void badDateIsRefused() throws Exception {
        // The part before the bar must be a date in the dd.MM.yyyy HH:mm form.
        raw("gestern|Betreff##Text");
    }

    @Test
    public void messagesSortNewestFirst() throws Exception {
        List<PushMessage> list = new ArrayList<>();
        list.add(raw("01.12.2026 09:15|A##a"));
        list.add(raw("10.12.2026 10:30|C##c"));
        list.add(raw("05.12.2026 11:00|B##b"));
        // Sorting uses PushMessage's own ordering, which here puts later dates first.
        Collections.sort(list);

        assertEquals("C", list.get(0).getSubject());
        assertEquals("B", list.get(1).getSubject());
        assertEquals("A", list.get(2).getSubject());
    }
}
