/*
 * Turns a command argument into the configured falling star whose id matches it, ignoring case.
 * The command framework picks this resolver by the types it reports. The injected directory's star
 * list is read on every call rather than cached.
 */
package net.zenvanor.fallingstars.command;

import java.util.Set;

import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.core.command.ParameterResolver;
import net.zenvanor.fallingstars.core.command.annotation.Resolver;
import net.zenvanor.vinject.annotation.Inject;

/**
 * Resolves a star id (any case) given as command argument to its {@link FallingStarEntry}.
 */
@Resolver
public class FallingStarEntryResolver implements ParameterResolver<FallingStarEntry> {

    @Inject
    private FallingStarDirectory fallingStarDirectory;

    @Override
    public FallingStarEntry resolve(String arg) {
        if (arg == null) return null;
        // Scans the stars in the directory's order. If two ids differ only in case, the first one
        // wins. No match gives null, the same as a null argument.
        return fallingStarDirectory.getFallingStars().stream()
                .filter(star -> arg.equalsIgnoreCase(star.getId()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return clazz == FallingStarEntry.class;
    }

    @Override
    public Set<Class<?>> getSupportedTypes() {
        return Set.of(FallingStarEntry.class);
    }
}
