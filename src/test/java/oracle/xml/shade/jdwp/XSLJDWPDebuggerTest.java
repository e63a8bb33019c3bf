/*
 * Runs a transformation on its own thread with the xslt.jdwp setting, which makes it listen for a
 * debugger and wait, and drives it through JDI. debug starts the run, reads the listening port
 * from the processor's error stream and attaches. runTo plants a breakpoint on a stylesheet line
 * in the class made for the stylesheet, then resumes from the suspension at start. runsToEnd
 * resumes every later event set until the VM dies or disconnects. Tests that inspect frames call
 * runTo after debug, and tearDown undoes the setting, the connection, the thread and the file.
 */
package oracle.xml.shade.jdwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.xslt.XSLProcessor;
import oracle.xml.shade.xslt.XSLStylesheet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A JDI client attaches to a transformation run with the xslt.jdwp setting, stops at a breakpoint
 * on a stylesheet line, reads and sets variables there, and resumes to the end of the
 * transformation.
 */
public class XSLJDWPDebuggerTest {
    static final String SHEET =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
        + "<xsl:template match='/'>\n"
        + "<xsl:variable name='who' select='concat(\"hi \", doc/@name)'/>\n"
        + "<out><xsl:value-of select='$who'/></out>\n"      // line 4
        + "</xsl:template>\n"
        + "</xsl:stylesheet>\n";

    /** the template of '/' calls the template "price" on line 4; "price" stops on line 8 */
    static final String CALLS =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
        + "<xsl:template match='/'>\n"
        + "<xsl:variable name='who' select='string(doc/@name)'/>\n"
        + "<out><xsl:call-template name='price'/></out>\n"  // line 4
        + "</xsl:template>\n"
        + "<xsl:template name='price'>\n"
        + "<xsl:variable name='cost' select='20'/>\n"
        + "<xsl:value-of select='$cost * 2'/>\n"            // line 8
        + "</xsl:template>\n"
        + "</xsl:stylesheet>\n";

    /** a template with a parameter */
    static final String PARAM =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
        + "<xsl:template match='/'><out><xsl:apply-templates select='order/item'/></out></xsl:template>\n"
        + "<xsl:template match='item'><xsl:param name='rate' select='2'/>"
        + "<line><xsl:value-of select='@cost * $rate'/></line></xsl:template>\n"
        + "</xsl:stylesheet>\n";

    /**
     * Filled byte by byte from the transformation thread and read by the test thread, hence a
     * StringBuffer.
     */
    final StringBuffer err = new StringBuffer();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Holds any throwable from the transformation thread, for runsToEnd to assert that none
     * occurred.
     */
    final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    /**
     * The property's value before setUp, restored in tearDown; null means the property was not
     * set.
     */
    String old;
    /**
     * Stays -1 until the listening port is read from the error stream. tearDown uses the port only
     * when no VM was attached.
     */
    int port = -1;
    VirtualMachine vm;
    Thread xslt;
    File sheetFile;
    URL sheetURL;
    boolean fromReader;

    @Before
    public void setUp() {
        // suspend=y keeps the transformation waiting for a debugger and then for a resume.
        // address=0 leaves the port to be chosen, so debug must read the port back.
        old = System.setProperty("xslt.jdwp", "transport=dt_socket,server=y,suspend=y,address=0");
    }

    @After
    public void tearDown() throws Exception {
        if (old == null)
            System.clearProperty("xslt.jdwp");
        else
            System.setProperty("xslt.jdwp", old);
        // Only one of the two cleanups runs: dispose when a VM is attached, or a short-lived
        // connection when a port was found but nothing attached.
        if (vm != null) {
            try {
                vm.dispose();
            } catch (RuntimeException e) {
                // already disconnected
            }
        } else if (port > 0) {
            // wake the transformation's accept so it gives up the port
            new Socket(InetAddress.getLoopbackAddress(), port).close();
        }
        if (xslt != null) {
            // The thread is a daemon, so a join that gives up after five seconds does not keep the
            // JVM alive.
            xslt.interrupt();
            xslt.join(5000);
        }
        if (sheetFile != null)
            sheetFile.delete();
    }

    static XMLDocument parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(xml));
        return parser.getDocument();
    }

    /**
     * Transforms doc, under the debugger, by the stylesheet read from a file (from a Reader when
     * fromReader is set), and attaches to the transformation.
     */
    void debug(String sheetText, final XMLDocument doc) throws Exception {
        // The file and its URL are made even when the stylesheet is read from a Reader, because
        // runTo derives the class name from sheetURL.
        sheetFile = File.createTempFile("dbg", ".xsl");
        Files.write(sheetFile.toPath(), sheetText.getBytes("UTF-8"));
        sheetURL = sheetFile.toURI().toURL();
        final XSLProcessor processor = new XSLProcessor();
        // Each byte is appended as one char, which is enough for the ASCII listening message
        // matched below.
        processor.setErrorStream(new OutputStream() {
            public void write(int b) { err.append((char) b); }
        });
        final XSLStylesheet sheet = fromReader ? processor.newXSLStylesheet(new StringReader(sheetText))
            : processor.newXSLStylesheet(sheetURL);
        xslt = new Thread("xslt under debugger") {
            public void run() {
                try {
                    processor.processXSL(sheet, doc, out);
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        };
        xslt.setDaemon(true);
        xslt.start();

        Pattern listening = Pattern.compile("Listening for transport dt_socket at address: (\\d+)");
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s, and stops early if the thread has ended; any failure
        // it recorded then shows in the assertion message.
        while (port < 0 && System.currentTimeMillis() < end && xslt.isAlive()) {
            Matcher m = listening.matcher(err.toString());
            if (m.find())
                port = Integer.parseInt(m.group(1));
            else
                Thread.sleep(20);
        }
        assertTrue("no listening port: " + err + " " + failure.get(), port > 0);

        AttachingConnector attach = null;
        // Picks the socket-attaching connector from the JDI manager. If more than one has that
        // name, the last one wins.
        for (AttachingConnector c : Bootstrap.virtualMachineManager().attachingConnectors())
            if (c.name().equals("com.sun.jdi.SocketAttach"))
                attach = c;
        Map<String, Connector.Argument> args = attach.defaultArguments();
        args.get("hostname").setValue(InetAddress.getLoopbackAddress().getHostAddress());
        args.get("port").setValue(String.valueOf(port));
        // Attaching waits at most 10 s for the connection.
        args.get("timeout").setValue("10000");
        vm = attach.attach(args);
    }

    /**
     * Sets a breakpoint on a line of the stylesheet, resumes from the suspension at VM start and
     * waits for the hit.
     */
    BreakpointEvent runTo(int line) throws Exception {
        // Exactly one loaded class must match the name made from the stylesheet URL. The
        // breakpoint goes on the first location of the line.
        List<ReferenceType> classes = vm.classesByName("$oracle.xml.xslt." + XSLJDWPUtil.getClassName(sheetURL));
        assertEquals(1, classes.size());
        vm.eventRequestManager().createBreakpointRequest(classes.get(0).locationsOfLine(line).get(0)).enable();
        // Resumes the VM from the suspension that suspend=y left at start, so the transformation
        // runs on to the breakpoint.
        vm.resume();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            EventSet events = vm.eventQueue().remove(1000);
            if (events == null)
                continue;
            // Returns on the first breakpoint without resuming its event set. Under JDI's default
            // suspend-all policy the thread therefore stays stopped, and its frames can be read.
            for (Event e : events)
                if (e instanceof BreakpointEvent)
                    return (BreakpointEvent) e;
        }
        fail("no breakpoint hit");
        return null;
    }

    /**
     * Resumes the event sets that come until the transformation ends; false when it does not end
     * in time. Once it has ended, the transformation must have ended without failure.
     */
    boolean runsToEnd(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            EventSet events = vm.eventQueue().remove(200);
            if (events == null)
                continue;
            for (Event e : events)
                if (e instanceof VMDeathEvent || e instanceof VMDisconnectEvent) {
                    // Waits for the transformation thread before reading failure, so a failure at
                    // the very end is not missed.
                    xslt.join(10000);
                    assertEquals(null, failure.get());
                    return true;
                }
            // Every other event set is resumed, including the start one when runTo was not called,
            // so the run is never left suspended.
            events.resume();
        }
        return false;
    }

    String output() throws Exception {
        return out.toString("UTF-8");
    }

    @Test(timeout = 60000)
    public void stopsAtALineShowsAVariableAndResumes() throws Exception {
        debug(SHEET, parse("<doc name='ann'/>"));
        BreakpointEvent hit = runTo(4);
        assertEquals(4, hit.location().lineNumber());
        StackFrame frame = hit.thread().frame(0);
        // who is bound to concat('hi ', 'ann'), so at the breakpoint the frame's variable reads
        // "hi ann".
        assertEquals("hi ann", ((StringReference) frame.getValue(frame.visibleVariableByName("who"))).value());
        vm.resume();
        assertTrue("no VM death", runsToEnd(30000));
        assertTrue(output(), output().endsWith("<out>hi ann</out>"));
    }

    @Test(timeout = 60000)
    public void aResumeRightAfterVMStartIsNotLost() throws Exception {
        final CountDownLatch resumed = new CountDownLatch(1);
        // holds the transformation after VM_START, before it starts the stylesheet, until resumed
        XMLDocument doc = new XMLDocument() {
            public boolean isDocOrdered() {
                try {
                    // Only the transformation thread waits, and for at most 10 s, so calls from
                    // the test thread do not block.
                    if (Thread.currentThread() == xslt)
                        resumed.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // go on
                }
                return super.isDocOrdered();
            }
        };
        doc.appendChild(doc.createElement("doc"));
        debug(SHEET, doc);
        // The first event set is the VM start, held by suspend=y. It is resumed while the
        // transformation is still held by the latch, and that resume must still take effect.
        EventSet start = vm.eventQueue().remove(10000);
        assertNotNull("no VM start", start);
        assertTrue(start.iterator().next() instanceof VMStartEvent);
        start.resume();
        resumed.countDown();
        assertTrue("the Resume was lost", runsToEnd(10000));
        // The doc element has no name attribute, so who is concat('hi ', '') and the output is
        // <out>hi </out>.
        assertTrue(output(), output().endsWith("<out>hi </out>"));
    }

    @Test(timeout = 60000)
    public void upShowsTheCallersFrameAndLocals() throws Exception {
        debug(CALLS, parse("<doc name='ann'/>"));
        ThreadReference thread = runTo(8).thread();
        assertEquals(8, thread.frame(0).location().lineNumber());
        StackFrame caller = thread.frame(1); // asks for the frames from frame 1 on
        assertEquals(4, caller.location().lineNumber());
        assertEquals("ann", ((StringReference) caller.getValue(caller.visibleVariableByName("who"))).value());
        vm.resume();
        assertTrue("no VM death", runsToEnd(30000));
    }

    @Test(timeout = 60000)
    public void setsTheFirstLocalVariable() throws Exception {
        debug(CALLS, parse("<doc name='ann'/>"));
        StackFrame frame = runTo(8).thread().frame(0);
        // The mirror is a double, the type XPath numbers take. With cost set to 50, $cost * 2
        // gives 100 instead of 40.
        frame.setValue(frame.visibleVariableByName("cost"), vm.mirrorOf(50.0));
        vm.resume();
        assertTrue("no VM death", runsToEnd(30000));
        assertTrue(output(), output().endsWith("<out>100</out>"));
    }

    @Test(timeout = 60000)
    public void buildsAndRunsAStylesheetFromAReaderWithATemplateParameter() throws Exception {
        fromReader = true;
        // No breakpoint is set, so runsToEnd alone resumes from the start suspension. Each item
        // uses rate's default of 2: 2 × 2 = 4 and 5 × 2 = 10.
        debug(PARAM, parse("<order><item cost='2'/><item cost='5'/></order>"));
        assertTrue("no VM death", runsToEnd(30000));
        assertTrue(output(), output().endsWith("<out><line>4</line><line>10</line></out>"));
    }

    @Test(timeout = 60000)
    public void keepsTwoStringsTheClientCreates() throws Exception {
        debug(SHEET, parse("<doc name='ann'/>"));
        runTo(4);
        // Both strings are created in the stopped VM, and the first must still hold its value when
        // read after the second is made.
        StringReference first = vm.mirrorOf("first");
        StringReference second = vm.mirrorOf("second");
        assertEquals("first", first.value());
        assertEquals("second", second.value());
        vm.resume();
        assertTrue("no VM death", runsToEnd(30000));
    }
}
