package com.drarirex.pt.e1.bizcontainer.client.internal.mapping;

/**
 * A business logic container a request can be sent to, known by its name. The context named
 * "LOCAL" stands for running in this process.
 */
public class ContainerContext {

    private String mName;

    public ContainerContext() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        // ServerMappings compares this name exactly and with case; only the looked-up name is
        // trimmed, so this one should hold no spaces.
        mName = name;
    }

    @Override
    public String toString() {
        return "ContainerContext[" + mName + "]";
    }
}
