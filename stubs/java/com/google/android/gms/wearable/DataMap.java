package com.google.android.gms.wearable;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play services' Wearable Data Layer (see DataLayer): typed key-value data that a data item or a
 * message carries between the nodes. Its bytes (toByteArray) are this stand-in's own encoding, read back by
 * fromByteArray on the other node.
 */
public class DataMap {
    private static final byte STRING = 1, LONG = 2, INT = 3, BOOLEAN = 4, DOUBLE = 5, ASSET = 6, MAP = 7, MAP_LIST = 8;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : defaultValue;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    /**
     * There is no getDouble here, unlike Play services' DataMap; get(key) still returns the
     * Double.
     */
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset asset) {
        values.put(key, asset);
    }

    public Asset getAsset(String key) {
        Object v = values.get(key);
        return v instanceof Asset ? (Asset) v : null;
    }

    public void putDataMap(String key, DataMap map) {
        values.put(key, map);
    }

    public DataMap getDataMap(String key) {
        Object v = values.get(key);
        return v instanceof DataMap ? (DataMap) v : null;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> maps) {
        values.put(key, maps);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object v = values.get(key);
        return v instanceof ArrayList ? (ArrayList<DataMap>) v : null;
    }

    public void putAll(DataMap other) {
        values.putAll(other.values);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** Nested maps become Bundles (lists of them ArrayLists of Bundles); assets stay as they are. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DataMap) {
                bundle.putBundle(e.getKey(), ((DataMap) v).toBundle());
            } else if (v instanceof ArrayList) {
                ArrayList<Bundle> list = new ArrayList<>();
                for (Object m : (ArrayList<?>) v) {
                    list.add(((DataMap) m).toBundle());
                }
                bundle.putParcelableArrayList(e.getKey(), list);
            } else if (v instanceof String) {
                bundle.putString(e.getKey(), (String) v);
            } else if (v instanceof Long) {
                bundle.putLong(e.getKey(), (Long) v);
            } else if (v instanceof Integer) {
                bundle.putInt(e.getKey(), (Integer) v);
            } else if (v instanceof Boolean) {
                bundle.putBoolean(e.getKey(), (Boolean) v);
            } else if (v instanceof Double) {
                bundle.putDouble(e.getKey(), (Double) v);
            } else if (v instanceof Asset) {
                // putSerializable needs this stub's Asset to be Serializable; the Play services
                // Asset is Parcelable instead.
                bundle.putSerializable(e.getKey(), (Asset) v);
            }
        }
        return bundle;
    }

    public static DataMap fromBundle(Bundle bundle) {
        DataMap map = new DataMap();
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (v instanceof Bundle) {
                map.values.put(key, fromBundle((Bundle) v));
            } else if (v instanceof ArrayList) {
                ArrayList<DataMap> list = new ArrayList<>();
                for (Object b : (ArrayList<?>) v) {
                    list.add(fromBundle((Bundle) b));
                }
                map.values.put(key, list);
            } else if (v != null) {
                map.values.put(key, v);
            }
        }
        return map;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("not a DataMap", e);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            out.writeUTF(e.getKey());
            if (v instanceof String) {
                out.writeByte(STRING);
                DataLayer.writeString(out, (String) v);
            } else if (v instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) v);
            } else if (v instanceof Integer) {
                out.writeByte(INT);
                out.writeInt((Integer) v);
            } else if (v instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean((Boolean) v);
            } else if (v instanceof Double) {
                out.writeByte(DOUBLE);
                out.writeDouble((Double) v);
            } else if (v instanceof Asset) {
                out.writeByte(ASSET);
                DataLayer.writeBytes(out, ((Asset) v).data);
            } else if (v instanceof DataMap) {
                out.writeByte(MAP);
                ((DataMap) v).write(out);
            } else if (v instanceof ArrayList) {
                out.writeByte(MAP_LIST);
                out.writeInt(((ArrayList<?>) v).size());
                for (Object m : (ArrayList<?>) v) {
                    ((DataMap) m).write(out);
                }
            } else {
                // A value of any other type, such as one fromBundle copied over unchanged, is
                // written as tag 0 and read back as null; Play services' DataMap also carries byte
                // arrays, floats and arrays.
                out.writeByte(0);
            }
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap map = new DataMap();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            switch (in.readByte()) {
                case STRING: map.values.put(key, DataLayer.readString(in)); break;
                case LONG: map.values.put(key, in.readLong()); break;
                case INT: map.values.put(key, in.readInt()); break;
                case BOOLEAN: map.values.put(key, in.readBoolean()); break;
                case DOUBLE: map.values.put(key, in.readDouble()); break;
                case ASSET: map.values.put(key, Asset.createFromBytes(DataLayer.readBytes(in))); break;
                case MAP: map.values.put(key, read(in)); break;
                case MAP_LIST:
                    int size = in.readInt();
                    ArrayList<DataMap> list = new ArrayList<>(size);
                    for (int j = 0; j < size; j++) {
                        list.add(read(in));
                    }
                    map.values.put(key, list);
                    break;
                default: map.values.put(key, null);
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
