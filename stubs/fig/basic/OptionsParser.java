// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.*;

/**
 * Fills @Option fields from "-name value" arguments. Built from alternating group names and holders (an
 * object, or a Class for its static fields); a field is addressed as -group.field, or as -field, which
 * means the first registered field of that name. Booleans take true/false (bare means true), a Random
 * takes a seed, an ArrayList takes the values up to the next option.
 */
public class OptionsParser {
  private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
  private final Map<String, Object> targets = new HashMap<String, Object>();
  private final Map<String, String> given = new LinkedHashMap<String, String>();
  private boolean ignoreUnknown = false;

  public OptionsParser(Object... groups) {
    for (int g = 0; g < groups.length; g += 2) {
      String group = (String) groups[g];
      Object holder = groups[g + 1];
      Class<?> c = holder instanceof Class ? (Class<?>) holder : holder.getClass();
      Object target = holder instanceof Class ? null : holder;
      for (; c != null; c = c.getSuperclass())
        for (Field f : c.getDeclaredFields()) {
          if (!f.isAnnotationPresent(Option.class) || target == null && !Modifier.isStatic(f.getModifiers())) continue;
          f.setAccessible(true);
          String key = group.isEmpty() ? f.getName() : group + "." + f.getName();
          fields.put(key, f);
          targets.put(key, target);
        }
    }
  }

  /** Does nothing: Execution itself writes the options to options.map in the execution directory. */
  public void setDefaultDirFileName(String name) {}

  public void ignoreUnknownOpts() { ignoreUnknown = true; }

  /** Sets the fields; on an unknown option, a bad value or a missing required option, says why and returns false. */
  public boolean doParse(String[] args) {
    try {
      for (int i = 0; i < args.length;) {
        int j = i + 1;
        while (j < args.length && !isOption(args[j])) j++;
        String key = isOption(args[i]) ? find(args[i].substring(1)) : null;
        if (key == null && !ignoreUnknown)
          throw new IllegalArgumentException("Unknown option: " + args[i]);
        if (key != null) set(key, Arrays.asList(args).subList(i + 1, j));
        i = j;
      }
      for (Map.Entry<String, Field> e : fields.entrySet()) {
        Option opt = e.getValue().getAnnotation(Option.class);
        if (given.containsKey(e.getKey())) continue;
        if (opt.required()) throw new IllegalArgumentException("Missing required option: -" + e.getKey());
        String[] cond = opt.condReq().split("=", 2);
        if (cond.length == 2 && fields.containsKey(cond[0])
            && cond[1].equals(String.valueOf(fields.get(cond[0]).get(targets.get(cond[0])))))
          throw new IllegalArgumentException("Missing option -" + e.getKey() + " (required when " + opt.condReq() + ")");
      }
      return true;
    } catch (IllegalArgumentException | IllegalAccessException e) {
      System.err.println(e.getMessage());
      return false;
    }
  }

  private static boolean isOption(String s) {
    return s.length() > 1 && s.charAt(0) == '-' && !Character.isDigit(s.charAt(1)) && s.charAt(1) != '.';
  }

  private String find(String name) {
    if (fields.containsKey(name)) return name;
    for (Map.Entry<String, Field> e : fields.entrySet())
      if (e.getValue().getName().equals(name)) return e.getKey();
    return null;
  }

  private void set(String key, List<String> values) throws IllegalAccessException {
    Field f = fields.get(key);
    Object value;
    if (List.class.isAssignableFrom(f.getType())) {
      Type elem = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
      ArrayList<Object> list = new ArrayList<Object>();
      for (String v : values) list.add(convert((Class<?>) elem, v, key));
      value = list;
    } else if (values.isEmpty() && (f.getType() == boolean.class || f.getType() == Boolean.class)) {
      value = true;
    } else if (values.size() != 1) {
      throw new IllegalArgumentException("Option -" + key + " takes one value, got " + values);
    } else {
      value = convert(f.getType(), values.get(0), key);
    }
    f.set(targets.get(key), value);
    given.put(key, values.isEmpty() ? "true" : String.join(" ", values));
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Object convert(Class<?> type, String v, String key) {
    try {
      if (type == String.class) return v;
      if (type == int.class || type == Integer.class) return Integer.parseInt(v);
      if (type == double.class || type == Double.class) return Double.parseDouble(v);
      if (type == boolean.class || type == Boolean.class) {
        if (!v.equals("true") && !v.equals("false")) throw new IllegalArgumentException();
        return Boolean.parseBoolean(v);
      }
      if (type == Random.class) return new Random(Long.parseLong(v));
      if (type.isEnum()) return Enum.valueOf((Class<? extends Enum>) type, v);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Bad value for -" + key + ": " + v);
    }
    throw new IllegalArgumentException("Unsupported type of option -" + key + ": " + type.getName());
  }

  /** One option per line: key, a tab, its value (as given, or the current value when not given). */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Field> e : fields.entrySet()) {
      String value = given.get(e.getKey());
      if (value == null) {
        try {
          Object current = e.getValue().get(targets.get(e.getKey()));
          value = current instanceof List ? StrUtils.join((List<?>) current, " ") : String.valueOf(current);
        } catch (IllegalAccessException x) {
          throw new RuntimeException(x);
        }
      }
      sb.append(e.getKey()).append('\t').append(value).append('\n');
    }
    return sb.toString();
  }
}
