package config;

/**
 * Plain stand-in for the ad SDK's mediation configuration.
 */
public class MediationConfig {
}
