package core;

/**
 * Plain stand-in for the ad SDK's ad request options.
 */
public class AdRequestOptions {
}
