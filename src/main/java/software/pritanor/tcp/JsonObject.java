package software.pritanor.tcp;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Interface denoting any object that can be serialized into JSON
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "json__TypeId__")
public interface JsonObject {

}
