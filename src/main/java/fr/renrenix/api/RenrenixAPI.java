/*
 * Gives callers one static entry point to the Renrenix service registry, event bus and capability
 * service, plus version constants. Each accessor returns a static field of RenrenixRuntime or
 * RenrenixVersions, so calling it creates nothing.
 */
package fr.renrenix.api;

import fr.renrenix.api.capability.CapabilityService;
import fr.renrenix.api.event.EventBus;
import fr.renrenix.api.internal.RenrenixRuntime;
import fr.renrenix.api.service.ServiceRegistry;
import fr.renrenix.api.version.RenrenixVersions;
import fr.renrenix.api.version.SemanticVersion;

/** Stable entry point to Renrenix-owned APIs. */
public final class RenrenixAPI {
  public static final String MOD_ID = "renrenix-api";
  public static final String API_VERSION = RenrenixVersions.API_VERSION;
  public static final int PROTOCOL_VERSION = RenrenixVersions.PROTOCOL_VERSION;

  /**
   * The private constructor keeps this a holder of static members only.
   */
  private RenrenixAPI() {}

  public static SemanticVersion version() {
    return RenrenixVersions.API;
  }

  public static ServiceRegistry services() {
    return RenrenixRuntime.SERVICES;
  }

  public static EventBus events() {
    return RenrenixRuntime.EVENTS;
  }

  public static CapabilityService capabilities() {
    return RenrenixRuntime.CAPABILITIES;
  }
}
