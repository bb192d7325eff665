/*
 * Immutable value for one access key: the payload key, the core id, the communication key, the
 * validation string and the full key string. Lombok supplies getters, equals, a builder and null
 * checks on every field. @NonFinal leaves the class open to subclassing.
 */
package software.pritanor.tcp.security;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class AccessKeyHolder {

    @NonNull
    String payloadEncryptionKey;

    @NonNull
    String coreId;

    @NonNull
    String communicationEncryptionKey;

    @NonNull
    String validationString;

    @NonNull
    String accessKey;

    /* Prints only the lengths of the secrets, never their values. */
    @Override
    public String toString() {

        return "AccessKeyHolder{" +
                "payloadEncryptionKey='" + payloadEncryptionKey.length() + '\'' + " char(s)" +
                ", coreId='" + coreId + '\'' +
                ", communicationEncryptionKey='" + communicationEncryptionKey.length() + '\'' + " char(s)" +
                ", validationString='" + validationString.length() + '\'' + " char(s)" +
                ", accessKey='" + accessKey.length() + '\'' + " char(s)" +
                '}';
    }
}
