package core;

/**
 * Plain stand-in for the ad SDK's ad payload type.
 */
public class AdPayload {
}
