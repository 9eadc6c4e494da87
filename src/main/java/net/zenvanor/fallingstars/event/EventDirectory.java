/*
 * Holds the event entries that vinject loads from the Events directory and finds one by id.
 */
package net.zenvanor.fallingstars.event;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.zenvanor.vinject.annotation.yaml.YamlCollection;
import net.zenvanor.vinject.annotation.yaml.YamlDirectory;

@YamlDirectory(dir = "Events", target = EventEntry.class)
@Getter
public class EventDirectory {

    @YamlCollection
    private List<EventEntry> events = new ArrayList<>();

    /**
     * The id match is exact and case-sensitive; with duplicate ids the first entry in the list
     * wins, and a null or unknown id gives null.
     */
    public EventEntry getEvent(String id) {
        if (id == null) return null;
        for (EventEntry event : events) {
            if (id.equals(event.getId())) {
                return event;
            }
        }
        return null;
    }
}
