package software.pritanor.tcp;

/**
 * Interface denoting any object that can be used for negotiation data.
 */
public interface NegotiationData extends JsonObject {
}
