// Stand-in for the Paper server API (BoardGames host stand-in): how a value is stored in a persistent data container.
package org.bukkit.persistence;

/**
 * Unlike Bukkit, this stub declares no getComplexType, and each built-in type just passes values
 * through unchanged.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        PrimitivePersistentDataType(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() { return type; }

        @Override
        public T toPrimitive(T complex, PersistentDataAdapterContext context) { return complex; }

        @Override
        public T fromPrimitive(T primitive, PersistentDataAdapterContext context) { return primitive; }
    }
}
