/*
 * Lazily loads, once per class loader, the server mappings that resolve a container context for
 * each business method request, and answers getContainerContext from that shared object. The first
 * call reads a Castor mapping definition from a classpath resource and uses it to unmarshal
 * ServerMapping.xml into ServerMappings. It then appends a context named LOCAL. Loading runs under
 * a class-level lock, and if it throws, nothing is cached and the next call tries again.
 */
package com.drarirex.pt.e1.bizcontainer.client.internal.mapping.xml;

import com.drarirex.pt.e1.bizcontainer.BusinessLogicContainerException;
import com.drarirex.pt.e1.bizcontainer.BusinessMethodRequestImpl;
import com.drarirex.pt.e1.bizcontainer.client.internal.mapping.ContainerContext;
import com.drarirex.pt.e1.bizcontainer.client.internal.mapping.MappingService;

import java.io.IOException;
import java.io.InputStream;

import org.castor.mapping.MappingUnmarshaller;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.shade.sax.InputSource;

public final class MappingCache implements MappingService {
    
    private static ServerMappings sMappings = null;
    
    private static final String CASTOR_MAPPING_XML = "com/drarirex/pt/" +
                                                     "e1/bizcontainer/" +
                                                     "client/internal/" +
                                                     "mapping/xml/" +
                                                     "CastorMapping.xml";
    private static final String SERVER_MAPPING_XML = "ServerMapping.xml";

    private static final MappingCache INSTANCE = new MappingCache();

    private MappingCache() {
    }

    public static MappingService getInstance() {
        return INSTANCE;
    }
    
    @Override
    public ContainerContext getContainerContext(BusinessMethodRequestImpl request) 
        throws BusinessLogicContainerException {
        // Every call goes through the synchronized getMappings, so concurrent requests serialize
        // on the class lock even after loading has finished.
        return getMappings().getContainer(request);
    }
    
    private static synchronized ServerMappings getMappings() 
        throws BusinessLogicContainerException {
        // sMappings is assigned only after loadMappings returns normally, so a failed load leaves
        // it null and the next request repeats the whole load.
        if (sMappings == null) {
            sMappings = loadMappings();
        }
        return sMappings;
    }
    
    private static ServerMappings loadMappings() 
        throws BusinessLogicContainerException {
     
        ClassLoader cl = MappingCache.class.getClassLoader();
        
        // castor mapping file
        InputStream casterStream = 
            cl.getResourceAsStream(CASTOR_MAPPING_XML);
        if (casterStream == null) {
            throw new BusinessLogicContainerException(
                "Failed to load caster mapping file");
        }
        
        Mapping mapping = new Mapping();
        // Any failure while reading the Castor definition, checked or unchecked, is wrapped with
        // the cause attached.
        try {
            mapping.loadMapping(new InputSource(casterStream));
            // loadMapping only records the source; read it now, before the stream is closed.
            new MappingUnmarshaller().loadMappingOnly(mapping);
        } catch (Exception ex) {
            throw new BusinessLogicContainerException(
                "Failed to initialize Castor", ex);
        } finally {
            try {
                casterStream.close();
            } catch (IOException ex) {
            }
        }

        // server mapping
        InputStream serverStream = 
            cl.getResourceAsStream(SERVER_MAPPING_XML);
        if (serverStream == null) {
            throw new BusinessLogicContainerException(
                "Failed to load server mapping file");
        }
        
        ServerMappings result = null;
        try {
            // The unmarshaller is driven by the mapping just loaded, so the root element of
            // ServerMapping.xml must map to ServerMappings or the cast throws ClassCastException.
            Unmarshaller unmarshaller = new Unmarshaller(mapping);
            result = (ServerMappings)unmarshaller.unmarshal(
                new InputSource(serverStream));
        } catch (MarshalException ex) {
            throw new BusinessLogicContainerException(ex);
        } catch (ValidationException ex) {
            throw new BusinessLogicContainerException(ex);
        } catch (MappingException ex) {
            throw new BusinessLogicContainerException(ex);
        } finally {
            try {
                serverStream.close();
            } catch (IOException ex) {
            }
        }
        
        // LOCAL is appended after the contexts read from the file, and only on a successful load,
        // so it appears once in each cached ServerMappings.
        ContainerContext local = new ContainerContext();
        local.setName("LOCAL");
        result.getContainerContexts().add(local);
        
        return result;
    }
}
