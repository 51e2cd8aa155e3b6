/* Stand-in for the server's error mapping of the agent endpoints: identity repository errors to REST errors. */
package org.braledex.openam.errors;

import com.sun.identity.idm.IdRepoException;
import org.braledex.json.resource.ConflictException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ResourceException;

public class AgentResourceExceptionMappingHandler {

    public ResourceException handleError(IdRepoException error) {
        String code = error.getErrorCode();
        if (IdRepoException.IDENTITY_NOT_FOUND.equals(code)) {
            return new NotFoundException(error.getMessage(), error);
        }
        if (IdRepoException.IDENTITY_EXISTS.equals(code)) {
            return new ConflictException(error.getMessage(), error);
        }
        return new InternalServerErrorException(error.getMessage(), error);
    }
}
