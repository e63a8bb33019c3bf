package com.drarirex.pt.e1.bizcontainer.client.internal.mapping;

import com.drarirex.pt.e1.bizcontainer.BusinessLogicContainerException;
import com.drarirex.pt.e1.bizcontainer.BusinessMethodRequestImpl;

/**
 * Tells which container a business method request runs in.
 */
public interface MappingService {

    /**
     * Returns the context of the container that serves the request.
     *
     * @throws BusinessLogicContainerException if the mapping cannot be loaded or names a container
     *         that is not defined
     */
    ContainerContext getContainerContext(BusinessMethodRequestImpl request)
        throws BusinessLogicContainerException;
}
