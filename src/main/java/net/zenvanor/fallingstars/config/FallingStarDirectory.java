/*
 * Binds each YAML file in the Stars directory to a FallingStarEntry and gathers them into one
 * list, exposed through a Lombok getter.
 */
package net.zenvanor.fallingstars.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.zenvanor.vinject.annotation.yaml.YamlCollection;
import net.zenvanor.vinject.annotation.yaml.YamlDirectory;

@YamlDirectory(dir = "Stars", target = FallingStarEntry.class)
@Getter
public class FallingStarDirectory {

    @YamlCollection
    private List<FallingStarEntry> fallingStars = new ArrayList<>();
}
