/*
 * Feeds single lines of cm output to the output parsers and checks what each one builds. The third
 * argument of parse decides error handling: with true, an error line throws a PlasticException;
 * with false, it is reported to the notifier and parsing goes on. Fields within a line are joined
 * with the machine-readable separator.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.InternalStatus;
import com.evbetro.plastic.commontypes.change.ChangeInfo;
import com.evbetro.plastic.commontypes.change.MovedChangeInfo;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ParsersTest
{
    private static final String S = MachineReadableParser.SEPARATOR;

    /**
     * Records Success and Error calls as text in call order, so a test can check both the kind and
     * the order of events; StartWork is not recorded.
     */
    private static class RecordingNotifier implements INotifier
    {
        final List<String> mEvents = new ArrayList<String>();

        public void StartWork(File path) {}

        public void Success(File path, int returnValue)
        {
            mEvents.add("ok " + path + " " + returnValue);
        }

        public void Error(File path, PlasticException ex)
        {
            mEvents.add("error " + path + " " + ex.getMessage());
        }
    }

    @Test
    public void errorLinesAreThrownOnCancelAndNotifiedOtherwise() throws PlasticException
    {
        // An ERROR line throws with its message alone, and undo's bracketed form throws the text
        // inside the brackets.
        assertThrows(new CheckInParser(), "ERROR" + S + "Item /w/a.txt is locked", "Item /w/a.txt is locked");
        assertThrows(new UndoChangesParser(), "[Item /w/a.txt is not changed] 1", "Item /w/a.txt is not changed");

        RecordingNotifier notifier = new RecordingNotifier();
        // The same error line with false is reported instead; it carries no path, so it appears
        // with path null.
        new CheckInParser().parse("ERROR" + S + "Item /w/a.txt is locked", notifier, false);
        new CheckInParser().parse("AD" + S + "/w/b.txt", notifier, false);
        UndoChangesParser undo = new UndoChangesParser();
        // Undo reads a path in angle brackets followed by its result, so a path with a space is
        // kept whole; a line in neither form is reported as an error whose message is the whole
        // line.
        undo.parse("<" + new File("/w/c d.txt") + "> 0", notifier, false);
        undo.parse(new File("/w/e.txt") + " undone", notifier, false);

        assertEquals(4, notifier.mEvents.size());
        assertEquals("error null Item /w/a.txt is locked", notifier.mEvents.get(0));
        assertEquals("ok " + new File("/w/b.txt") + " 0", notifier.mEvents.get(1));
        assertEquals("ok " + new File("/w/c d.txt") + " 0", notifier.mEvents.get(2));
        assertEquals("error " + new File("/w/e.txt") + " " + new File("/w/e.txt") + " undone",
            notifier.mEvents.get(3));
    }

    @Test
    public void changesGiveTypesAndMovesGiveBothPaths() throws PlasticException
    {
        ChangesParser parser = new ChangesParser();
        // A null notifier is passed, and only the collected changes are checked.
        parser.parse("64" + S + "/w/a.txt", null, true);
        // A line with two paths becomes a MovedChangeInfo whose getPath gives the destination.
        parser.parse("4" + S + "/w/old.txt" + S + "/w/new.txt", null, true);
        parser.parse("512" + S + "/w/x.txt" + S + "/w/y.txt", null, true);

        List changes = parser.getChanges();
        assertEquals(3, changes.size());
        assertEquals(64, ((ChangeInfo) changes.get(0)).getTypes());
        assertEquals("/w/a.txt", ((ChangeInfo) changes.get(0)).getPath());
        MovedChangeInfo moved = (MovedChangeInfo) changes.get(1);
        assertEquals("/w/old.txt", moved.getSrcPath());
        assertEquals("/w/new.txt", moved.getDstPath());
        assertEquals("/w/new.txt", moved.getPath());
        assertTrue(changes.get(2) instanceof MovedChangeInfo);

        // A type that needs two paths but gets one gives a format error, and a non-numeric type
        // gives a number error; each message quotes the whole line.
        assertThrows(new ChangesParser(), "4" + S + "/w/old.txt", "Bad changes format: 4" + S + "/w/old.txt");
        assertThrows(new ChangesParser(), "x" + S + "/w/a.txt", "Bad number format: x" + S + "/w/a.txt");
    }

    @Test
    public void statusIsKeptPerItemAndForTheLastItem() throws PlasticException
    {
        GetStatusWithRevInfoParser parser = new GetStatusWithRevInfoParser();
        parser.parse("1" + S + "/w/a.txt", null, true);
        parser.parse("8" + S + "/w/b.txt", null, true);

        // Statuses are keyed by a File built from the path; getInternalStatus keeps the status of
        // the last line parsed, here 8.
        assertEquals(1, ((InternalStatus) parser.getItemsStatuses().get(new File("/w/a.txt"))).getStatus());
        assertEquals(8, ((InternalStatus) parser.getItemsStatuses().get(new File("/w/b.txt"))).getStatus());
        assertEquals(8, parser.getInternalStatus().getStatus());
    }

    @Test
    public void updateEndsWithItsStatusLine() throws PlasticException
    {
        UpdateParser parser = new UpdateParser();
        parser.parse("<U:/w/a.txt>", null, true);
        // Item lines add updated paths, and the bracketed status line sets the return value.
        parser.parse("[Update finished] 0", null, true);

        assertEquals(0, parser.getReturnValue());
        assertEquals(new File("/w/a.txt"), parser.getUpdateResult().getUpdatedItems()[0]);
    }

    /**
     * Parses with a null notifier and cancel on error set, and requires a PlasticException with
     * exactly this message.
     */
    private static void assertThrows(IOutputParser parser, String line, String message)
    {
        try
        {
            parser.parse(line, null, true);
            fail("no exception for " + line);
        }
        catch (PlasticException ex)
        {
            assertEquals(message, ex.getMessage());
        }
    }
}
