package app.settings;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object of a consent request, built field by field with an EntityBuilder.
 */
public class Entity {

    protected final Map<String, Object> fields = new LinkedHashMap<>();

    protected Entity() {
    }

    public static EntityBuilder builder() {
        return new EntityBuilder();
    }

    /**
     * The fields as a JSON object, in the order they were set; null values become JSON null.
     */
    public JSONObject toJSONObject() {
        return new JSONObject(fields);
    }

    public static class EntityBuilder {

        protected Entity entity;

        /**
         * Creates the entity on first use, so a subclass can build its own type through createEntity.
         */
        protected void prepareEntity() {
            if (entity == null) {
                entity = createEntity();
            }
        }

        protected Entity createEntity() {
            return new Entity();
        }

        public EntityBuilder setEntity(String name, Object value) {
            prepareEntity();
            entity.fields.put(name, value);
            return this;
        }

        public Entity build() {
            prepareEntity();
            return entity;
        }
    }
}
