package net.zenvanor.fallingstars.api;

import net.zenvanor.fallingstars.core.vinject.annotation.Api;

/**
 * Public API for Falling Stars.
 */
@Api
public final class FallingStarsApi {
}
