/*
 * Produces access keys, either freshly generated or rebuilt from their string form.
 */
package software.pritanor.tcp.security;

import lombok.NonNull;

public interface AccessKeyFactory {

    AccessKeyHolder create();

    AccessKeyHolder createFrom(@NonNull String accessKey) throws AccessKeyException;
}
