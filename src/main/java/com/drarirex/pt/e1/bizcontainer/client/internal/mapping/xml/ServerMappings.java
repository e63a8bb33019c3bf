package com.drarirex.pt.e1.bizcontainer.client.internal.mapping.xml;

import com.drarirex.pt.e1.bizcontainer.BusinessLogicContainerException;
import com.drarirex.pt.e1.bizcontainer.BusinessMethodRequestImpl;
import com.drarirex.pt.e1.bizcontainer.client.internal.mapping.ContainerContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The contents of ServerMapping.xml, unmarshalled by Castor through CastorMapping.xml: the
 * containers that are defined, and the entries that send requests to them.
 * <pre>
 *   &lt;server-mappings&gt;
 *     &lt;container-context name="EAST"/&gt;
 *     &lt;server-mapping module="MODULE" method="methodName" container="EAST"/&gt;
 *   &lt;/server-mappings&gt;
 * </pre>
 * A request that no entry covers runs in the container named "LOCAL".
 */
public class ServerMappings {

    private static final String LOCAL = "LOCAL";

    /**
     * The setters replace these lists rather than copy them, so later changes to a list passed in
     * show here.
     */
    private List mContainerContexts = new ArrayList();
    private List mServerMappings = new ArrayList();

    public ServerMappings() {
    }

    /**
     * Returns the live list of container contexts; adding to it defines a container.
     */
    public List getContainerContexts() {
        return mContainerContexts;
    }

    public void setContainerContexts(List containerContexts) {
        mContainerContexts = containerContexts;
    }

    /**
     * Returns the live list of entries, in file order.
     */
    public List getServerMappings() {
        return mServerMappings;
    }

    public void setServerMappings(List serverMappings) {
        mServerMappings = serverMappings;
    }

    /**
     * Returns the context of the container the first covering entry names, or the LOCAL context
     * when no entry covers the request.
     *
     * @throws BusinessLogicContainerException if the container to use is not defined
     */
    public ContainerContext getContainer(BusinessMethodRequestImpl request)
        throws BusinessLogicContainerException {
        // Default when no entry covers the request; LOCAL must still be defined as a container
        // context, or the lookup below throws.
        String name = LOCAL;
        // File order decides: the first covering entry wins, so a method entry must come before a
        // "*" entry of the same module to take effect.
        for (Iterator it = mServerMappings.iterator(); it.hasNext();) {
            ServerMapping entry = (ServerMapping)it.next();
            if (entry.matches(request)) {
                // An entry without a container sets name to null, which findContext treats as not
                // defined.
                name = entry.getContainer();
                break;
            }
        }
        ContainerContext context = findContext(name);
        // An undefined container is an error, never a fall back to LOCAL.
        if (context == null) {
            throw new BusinessLogicContainerException(
                "No container context named '" + name + "' for request " + request);
        }
        return context;
    }

    private ContainerContext findContext(String name) {
        if (name == null) {
            return null;
        }
        for (Iterator it = mContainerContexts.iterator(); it.hasNext();) {
            ContainerContext context = (ContainerContext)it.next();
            // Only the looked-up name is trimmed and the match is exact: " EAST" finds "EAST", but
            // "east" does not.
            if (name.trim().equals(context.getName())) {
                return context;
            }
        }
        return null;
    }
}
