/*
 * A push message with a subject, a text, a sent date and a read flag. It is written to and read
 * from one line of the form date|subject##text, with the date in dd.MM.yyyy HH:mm. Line breaks are
 * stored as [CR] and [LF] tokens so the line stays single. compareTo orders messages newest first.
 */
package at.dorvimex.InntalApp.messaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PushMessage implements Comparable<PushMessage> {

    private final String DATEFORMAT = "dd.MM.yyyy HH:mm";
    private SimpleDateFormat sdf;

    private String cr = Character.toString((char)0x0D);
    private String lf = Character.toString((char)0x0A);

    private String subject;
    private String text;
    private Date   dateSent;
    private boolean read;

    public PushMessage() {
        subject = "";
        text = "";
        dateSent = null;
        read = false;

        sdf = new SimpleDateFormat(DATEFORMAT);
    }

    public PushMessage(String aRawText) {
        subject = "";
        text = "";
        dateSent = null;
        read = false;

        sdf = new SimpleDateFormat(DATEFORMAT);
    }

    /**
     * Throws ParseException when the text before the first '|' does not match the date pattern.
     * Without a '##', the subject keeps its previous value.
     */
    public void fromRawText(String aRawText) throws ParseException {
        // Format: Sent-Date|[subject]##[text]

        aRawText = aRawText.trim();
        // Turns the tokens back into real line breaks; toRawText writes a CRLF as [CR][LF], which
        // decodes to the same two characters.
        aRawText = aRawText.replace("[CRLF]", cr + lf).replace("[CR]", cr).replace("[LF]", lf);

        int pos;
        // Only the first '|' splits off the date. Without one, the sent date becomes the current
        // time.
        pos = aRawText.indexOf("|");
        if (pos > -1) {
            String sDate = aRawText.substring(0, pos);
            this.dateSent = sdf.parse(sDate);
            aRawText = aRawText.substring(pos+1);
        } else
            this.dateSent = new Date();

        // Only the first '##' splits off the subject, so "A##B##C" gives the subject "A" and the
        // text "B##C".
        pos = aRawText.indexOf("##");
        if (pos > -1) {
            this.subject = aRawText.substring(0, pos);
            aRawText = aRawText.substring(pos + 2);
        }

        this.text = aRawText;
    }

    public String toRawText() {
        // The separators are always written, even for an empty subject, so fromRawText can split
        // the line again.
        String s = sdf.format(this.dateSent) + "|" + this.subject + "##" + this.text;
        s = s.replace(cr, "[CR]");
        s = s.replace(lf, "[LF]");

        return(s);
    }

    @Override
    public int compareTo(PushMessage pushMessage) {
        // The comparison is reversed, so an ascending sort puts the newest message first.
        return(pushMessage.getDateSent().compareTo(this.dateSent));
    }

    public Date getDateSent() { return dateSent; }

    public String getSubject() {
        return subject;
    }
    public String getText() {
        return text;
    }

    public boolean isRead() {
        return read;
    }

    public void setDateSent(Date dateSent) {
        this.dateSent = dateSent;
    }
    public void setRead(boolean read) {
        this.read = read;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public void setText(String text) {
        this.text = text;
    }
}
