package oracle.xml.shade.jdwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;

import oracle.xml.shade.parser.v2.DOMParser;
import oracle.xml.shade.parser.v2.XMLDocument;
import oracle.xml.shade.xslt.XSLProcessor;
import oracle.xml.shade.xslt.XSLStylesheet;

import org.junit.Test;

/**
 * A JDI client attaches to a transformation run with the xslt.jdwp setting, stops at a breakpoint
 * on a stylesheet line, reads a variable there, and resumes to the end of the transformation.
 */
public class XSLJDWPDebuggerTest {
    static final String SHEET =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
        + "<xsl:template match='/'>\n"
        + "<xsl:variable name='who' select='concat(\"hi \", doc/@name)'/>\n"
        + "<out><xsl:value-of select='$who'/></out>\n"      // line 4
        + "</xsl:template>\n"
        + "</xsl:stylesheet>\n";

    @Test(timeout = 60000)
    public void stopsAtALineShowsAVariableAndResumes() throws Exception {
        final StringBuffer err = new StringBuffer();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        String old = System.setProperty("xslt.jdwp", "transport=dt_socket,server=y,suspend=y,address=0");
        int port = -1;
        VirtualMachine vm = null;
        Thread xslt = null;
        File sheetFile = null;
        try {
            sheetFile = File.createTempFile("dbg", ".xsl");
            Files.write(sheetFile.toPath(), SHEET.getBytes("UTF-8"));
            URL sheetURL = sheetFile.toURI().toURL();
            final XSLProcessor processor = new XSLProcessor();
            processor.setErrorStream(new OutputStream() {
                public void write(int b) { err.append((char) b); }
            });
            final XSLStylesheet sheet = processor.newXSLStylesheet(sheetURL);
            DOMParser parser = new DOMParser();
            parser.parse(new StringReader("<doc name='ann'/>"));
            final XMLDocument doc = parser.getDocument();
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
            while (port < 0 && System.currentTimeMillis() < end && xslt.isAlive()) {
                Matcher m = listening.matcher(err.toString());
                if (m.find())
                    port = Integer.parseInt(m.group(1));
                else
                    Thread.sleep(20);
            }
            assertTrue("no listening port: " + err + " " + failure.get(), port > 0);

            AttachingConnector attach = null;
            for (AttachingConnector c : Bootstrap.virtualMachineManager().attachingConnectors())
                if (c.name().equals("com.sun.jdi.SocketAttach"))
                    attach = c;
            Map<String, Connector.Argument> args = attach.defaultArguments();
            args.get("hostname").setValue(InetAddress.getLoopbackAddress().getHostAddress());
            args.get("port").setValue(String.valueOf(port));
            args.get("timeout").setValue("10000");
            vm = attach.attach(args);

            List<ReferenceType> classes = vm.classesByName("$oracle.xml.xslt." + XSLJDWPUtil.getClassName(sheetURL));
            assertEquals(1, classes.size());
            Location line4 = classes.get(0).locationsOfLine(4).get(0);
            BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(line4);
            bp.enable();
            vm.resume(); // from the suspension at VM start

            BreakpointEvent hit = null;
            boolean ended = false;
            end = System.currentTimeMillis() + 30000;
            while (!ended && System.currentTimeMillis() < end) {
                EventSet events = vm.eventQueue().remove(1000);
                if (events == null)
                    continue;
                for (Event e : events) {
                    if (e instanceof BreakpointEvent) {
                        hit = (BreakpointEvent) e;
                        assertEquals(4, hit.location().lineNumber());
                        StackFrame frame = hit.thread().frame(0);
                        assertEquals("hi ann",
                            ((StringReference) frame.getValue(frame.visibleVariableByName("who"))).value());
                        events.resume();
                    } else if (e instanceof VMDeathEvent || e instanceof VMDisconnectEvent) {
                        ended = true;
                    }
                }
            }
            assertNotNull("no breakpoint hit", hit);
            assertTrue("no VM death", ended);
            xslt.join(10000);
            assertEquals(null, failure.get());
            assertTrue(out.toString("UTF-8"), out.toString("UTF-8").endsWith("<out>hi ann</out>"));
        } finally {
            if (old == null)
                System.clearProperty("xslt.jdwp");
            else
                System.setProperty("xslt.jdwp", old);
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
                xslt.interrupt();
                xslt.join(5000);
            }
            if (sheetFile != null)
                sheetFile.delete();
        }
    }
}
