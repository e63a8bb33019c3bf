/*
 * Checks DOM events on parsed documents. Mutation events raised by attribute, text and child
 * changes reach a listener on an ancestor, and a dispatched event passes through capture and
 * bubbling until stopPropagation ends it. Log turns each event into one line, so each test
 * compares the whole sequence at once.
 */
package oracle.xml.shade.parser.v2;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.shade.dom.Element;
import org.w3c.shade.dom.Node;
import org.w3c.shade.dom.Text;
import org.w3c.shade.dom.events.Event;
import org.w3c.shade.dom.events.EventListener;
import org.w3c.shade.dom.events.EventTarget;
import org.w3c.shade.dom.events.MutationEvent;

public class DOMEventsTest {

    /** Logs type, target, phase and, for mutation events, the change. */
    static class Log implements EventListener {
        final List<String> lines = new ArrayList<String>();

        public void handleEvent(Event e) {
            // Phase follows the DOM Events constants: 1 capturing, 2 at target, 3 bubbling.
            String s = e.getType() + " " + ((Node) e.getTarget()).getNodeName() + " " + e.getEventPhase();
            if (e instanceof MutationEvent) {
                MutationEvent m = (MutationEvent) e;
                // Only attribute changes carry a name. attrChange is then 1 for a modification and
                // 3 for a removal, whose new value is null.
                if (m.getAttrName() != null)
                    s += " " + m.getAttrName() + " " + m.getAttrChange();
                if (m.getPrevValue() != null || m.getNewValue() != null)
                    s += " " + m.getPrevValue() + "->" + m.getNewValue();
            }
            lines.add(s);
        }
    }

    private static XMLDocument parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(xml));
        return parser.getDocument();
    }

    @Test
    public void mutationEventsBubbleToTheirListener() throws Exception {
        XMLDocument doc = parse("<r><a x='1'>one</a></r>");
        Element root = doc.getDocumentElement();
        Log log = new Log();
        // All four listeners are non-capturing and on root, so changes below root arrive in the
        // bubbling phase, 3.
        for (String t : new String[] {"DOMNodeInserted", "DOMNodeRemoved", "DOMAttrModified",
                                      "DOMCharacterDataModified"})
            ((EventTarget) root).addEventListener(t, log, false);

        Element a = (Element) root.getFirstChild();
        a.setAttribute("x", "2");
        a.removeAttribute("x");
        ((Text) a.getFirstChild()).setData("uno");
        Node d = root.appendChild(doc.createElement("d"));
        root.removeChild(d);
        ((EventTarget) root).removeEventListener("DOMNodeRemoved", log, false);
        root.removeChild(a);

        assertEquals("DOMAttrModified a 3 x 1 1->2\n"
            + "DOMAttrModified a 3 x 3 2->null\n"
            + "DOMCharacterDataModified #text 3 one->uno\n"
            + "DOMNodeInserted d 3\n"
            + "DOMNodeRemoved d 3", String.join("\n", log.lines));
    }

    @Test
    public void dispatchedEventRunsCaptureThenBubble() throws Exception {
        XMLDocument doc = parse("<r><a>t</a></r>");
        Element root = doc.getDocumentElement();
        Element a = (Element) root.getFirstChild();
        Log log = new Log();
        ((EventTarget) root).addEventListener("ping", log, true);
        ((EventTarget) a).addEventListener("ping", log, false);
        ((EventTarget) root).addEventListener("ping", new EventListener() {
            public void handleEvent(Event e) { log.lines.add("bubbled past stop"); }
        }, false);
        ((EventTarget) a).addEventListener("ping", new EventListener() {
            // stopPropagation still lets the other listener on a run, but it keeps the event from
            // reaching root's bubbling listener.
            public void handleEvent(Event e) { e.stopPropagation(); }
        }, false);

        Event ev = doc.createEvent("Events");
        ev.initEvent("ping", true, true);
        ((EventTarget) a.getFirstChild()).dispatchEvent(ev);
        // The event targets the text node, so root logs it while capturing (1) and a logs it while
        // bubbling (3). The line from root's bubbling listener must be absent.
        assertEquals("ping #text 1\nping #text 3", String.join("\n", log.lines));
    }
}
