/*
 * Stand-in for the host's component container and its start. Components are read from
 * .properties files on the config path, created with their no-argument constructor, registered
 * under their path, given their properties through the bean setters and then started. main()
 * starts the container and runs the commands read from standard input:
 *   <component path>[.property...] <method> [args...]
 */
package atg.nucleus;

import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.ServletUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Nucleus {
  final File[] mConfigPath;
  final Map<String, Object> mComponents = new LinkedHashMap<String, Object>();

  public Nucleus(String... pConfigPath) {
    mConfigPath = new File[pConfigPath.length];
    for (int i = 0; i < pConfigPath.length; i++) {
      mConfigPath[i] = new File(pConfigPath[i]);
    }
  }

  /**
   * Resolves the services that /Initial lists in initialServices.
   */
  public void startInitialServices() {
    Map<String, String> initial = readProperties("/Initial");
    if (initial != null && initial.get("initialServices") != null) {
      for (String name : initial.get("initialServices").split(",")) {
        if (name.trim().length() > 0 && resolveName(name.trim()) == null) {
          System.err.println("**** Error\tNucleus\tCannot resolve initial service " + name.trim());
        }
      }
    }
  }

  /**
   * Stops the started components, the last registered first.
   */
  public synchronized void stopService() {
    List<Object> components = new ArrayList<Object>(mComponents.values());
    for (int i = components.size() - 1; i >= 0; i--) {
      if (components.get(i) instanceof GenericService) {
        try {
          ((GenericService) components.get(i)).stopService();
        } catch (ServiceException e) {
          e.printStackTrace();
        }
      }
    }
    mComponents.clear();
  }

  public synchronized Object resolveName(String pPath) {
    String path = absolutePath("/", pPath);
    Object component = mComponents.get(path);
    if (component != null || mComponents.containsKey(path)) {
      return component;
    }
    Map<String, String> props = readProperties(path);
    if (props == null || props.get("$class") == null) {
      return null;
    }
    try {
      Constructor<?> ctor = Class.forName(props.get("$class").trim()).getDeclaredConstructor();
      ctor.setAccessible(true);
      component = ctor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create component " + path, e);
    }
    mComponents.put(path, component);
    if (component instanceof GenericService) {
      ((GenericService) component).mNucleus = this;
      ((GenericService) component).mAbsoluteName = path;
    }
    for (Map.Entry<String, String> entry : props.entrySet()) {
      // The $scope key and every other $ key are skipped, so each component here is a single
      // global instance. ATG's Nucleus creates session-scoped and request-scoped components once
      // per session or per request.
      if (!entry.getKey().startsWith("$")) {
        setProperty(component, path, entry.getKey(), entry.getValue());
      }
    }
    if (component instanceof GenericService) {
      try {
        ((GenericService) component).startService(this, path);
      } catch (ServiceException e) {
        throw new IllegalStateException("Cannot start component " + path, e);
      }
    }
    return component;
  }

  /**
   * The component's properties, each layer of the config path overriding the ones before it.
   */
  Map<String, String> readProperties(String pPath) {
    Map<String, String> result = null;
    for (File dir : mConfigPath) {
      File file = new File(dir, pPath.substring(1) + ".properties");
      if (file.isFile()) {
        final Map<String, String> layer = result == null ? new LinkedHashMap<String, String>() : result;
        Properties props = new Properties() {
          public synchronized Object put(Object pKey, Object pValue) {
            // A later layer replaces an earlier value key by key. This stub cannot append to an
            // earlier value with name+=value, as ATG's Nucleus can; such a line reaches
            // setProperty as a property named with a trailing +.
            layer.put(((String) pKey).trim(), ((String) pValue).trim());
            return null;
          }
        };
        try (InputStream in = new FileInputStream(file)) {
          props.load(in);
        } catch (IOException e) {
          throw new IllegalStateException("Cannot read " + file, e);
        }
        result = layer;
      }
    }
    return result;
  }

  public Nucleus getNameUnresolver() {
    return this;
  }

  /**
   * The path under which pComponent is registered, or null.
   */
  public synchronized String unresolveName(Object pComponent) {
    for (Map.Entry<String, Object> entry : mComponents.entrySet()) {
      if (entry.getValue() == pComponent) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * The file at pName, relative to the folder of the component at pBase, from the last layer of
   * the config path that has it.
   */
  public File findConfigFile(String pBase, String pName) {
    String path = absolutePath(pBase, pName);
    for (int i = mConfigPath.length - 1; i >= 0; i--) {
      File file = new File(mConfigPath[i], path.substring(1));
      if (file.isFile()) {
        return file;
      }
    }
    return null;
  }

  void setProperty(Object pComponent, String pPath, String pName, String pValue) {
    String setter = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    for (Method method : pComponent.getClass().getMethods()) {
      if (method.getName().equals(setter) && method.getParameterCount() == 1) {
        try {
          method.invoke(pComponent, convert(pValue, method.getParameterTypes()[0], pPath));
          return;
        } catch (InvocationTargetException e) {
          throw new IllegalStateException("Cannot set " + pPath + "." + pName, e.getCause());
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot set " + pPath + "." + pName, e);
        }
      }
    }
    throw new IllegalStateException("No property " + pName + " in " + pPath);
  }

  /**
   * Converts text to the given type: strings, primitives and their wrappers, comma lists for
   * arrays, maps and properties (key=value; a part without '=' continues the value before it),
   * repository items (also where an Object is taken) as descriptor:id, classes with a String
   * constructor, and else a component path relative to the folder of pPath.
   */
  public Object convert(String pValue, Class<?> pType, String pPath) {
    if (pValue == null || (!pType.isPrimitive() && "null".equals(pValue))) {
      return null;
    }
    if (pType == String.class) {
      return pValue;
    }
    if (pType == Object.class) {
      RepositoryItem item = pValue.indexOf(':') > 0 ? findItem(pValue.trim()) : null;
      return item != null ? item : pValue;
    }
    if (pType == int.class || pType == Integer.class) return Integer.valueOf(pValue.trim());
    if (pType == long.class || pType == Long.class) return Long.valueOf(pValue.trim());
    if (pType == boolean.class || pType == Boolean.class) return Boolean.valueOf(pValue.trim());
    if (pType == double.class || pType == Double.class) return Double.valueOf(pValue.trim());
    if (pType == float.class || pType == Float.class) return Float.valueOf(pValue.trim());
    if (pType == short.class || pType == Short.class) return Short.valueOf(pValue.trim());
    if (pType.isArray()) {
      List<String> parts = new ArrayList<String>();
      for (String part : pValue.split(",")) {
        if (part.trim().length() > 0) {
          parts.add(part.trim());
        }
      }
      Object array = Array.newInstance(pType.getComponentType(), parts.size());
      for (int i = 0; i < parts.size(); i++) {
        Array.set(array, i, convert(parts.get(i), pType.getComponentType(), pPath));
      }
      return array;
    }
    if (Map.class.isAssignableFrom(pType)) {
      Map<Object, Object> map = pType == Properties.class ? new Properties() : new LinkedHashMap<Object, Object>();
      Object key = null;
      for (String part : pValue.split(",")) {
        int idx = part.indexOf('=');
        if (idx > 0) {
          key = part.substring(0, idx).trim();
          map.put(key, part.substring(idx + 1).trim());
        } else if (key != null) {
          // a part without '=' continues the value before it, which is itself a comma list
          map.put(key, map.get(key) + "," + part.trim());
        }
      }
      return map;
    }
    if (pValue.trim().length() == 0) {
      return null;
    }
    if (RepositoryItem.class.isAssignableFrom(pType) && pValue.indexOf(':') > 0) {
      return findItem(pValue.trim());
    }
    if (!pType.isInterface() && !Modifier.isAbstract(pType.getModifiers())) {
      try {
        return pType.getConstructor(String.class).newInstance(pValue.trim());
      } catch (NoSuchMethodException e) {
        // not built from text: a component
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Cannot convert " + pValue + " to " + pType.getName(), e);
      }
    }
    Object component = resolveName(absolutePath(pPath, pValue.trim()));
    if (component == null) {
      throw new IllegalArgumentException("Cannot resolve component " + pValue);
    }
    return component;
  }

  /**
   * Finds the item that descriptor:id names in the started repositories.
   */
  synchronized RepositoryItem findItem(String pRef) {
    int idx = pRef.indexOf(':');
    for (Object component : new ArrayList<Object>(mComponents.values())) {
      if (component instanceof Repository) {
        try {
          if (((Repository) component).getItemDescriptor(pRef.substring(0, idx)) != null) {
            return ((Repository) component).getItem(pRef.substring(idx + 1), pRef.substring(0, idx));
          }
        } catch (RepositoryException e) {
          // not a descriptor of this repository
        }
      }
    }
    return null;
  }

  /**
   * The absolute path of pName, relative to the folder of the component at pBase.
   */
  static String absolutePath(String pBase, String pName) {
    String path;
    if (pName.startsWith("/")) {
      path = pName;
    } else {
      String base = pBase == null ? "/" : pBase.substring(0, pBase.lastIndexOf('/') + 1);
      path = base + pName;
    }
    List<String> parts = new ArrayList<String>();
    for (String part : path.split("/")) {
      if (part.equals("..")) {
        if (!parts.isEmpty()) parts.remove(parts.size() - 1);
      } else if (part.length() > 0 && !part.equals(".")) {
        parts.add(part);
      }
    }
    return "/" + String.join("/", parts);
  }

  //-------------------------------------
  // the start and its command loop

  public static void main(String[] pArgs) throws IOException {
    Nucleus nucleus = new Nucleus(pArgs.length == 0 ? new String[] { "config" } : pArgs);
    nucleus.startInitialServices();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.length() != 0 && !line.startsWith("#")) {
        nucleus.runCommand(line, System.out);
      }
    }
    nucleus.stopService();
  }

  /**
   * Runs one command line and prints its result.
   */
  public void runCommand(String pLine, PrintStream pOut) {
    List<String> words = splitWords(pLine);
    try {
      if (words.size() < 2) {
        throw new IllegalArgumentException("Expected: <component path> <method> [args...]");
      }
      String[] path = words.get(0).split("\\.");
      Object component = resolveName(path[0]);
      if (component == null) {
        throw new IllegalArgumentException("No component " + path[0]);
      }
      for (int i = 1; i < path.length; i++) {
        String getter = "get" + Character.toUpperCase(path[i].charAt(0)) + path[i].substring(1);
        component = component.getClass().getMethod(getter).invoke(component);
      }
      List<String> args = words.subList(2, words.size());
      if (component instanceof DynamoServlet && words.get(1).equals("service")) {
        service((DynamoServlet) component, args, pOut);
      } else {
        print(invoke(component, path[0], words.get(1), args), pOut);
      }
    } catch (InvocationTargetException e) {
      print(e.getCause(), pOut);
    } catch (Exception e) {
      print(e, pOut);
    }
  }

  /**
   * Runs a droplet as a page does: the current request holds the name=value parameters. Prints
   * each open parameter that the droplet renders, with the parameters it set by then.
   */
  void service(DynamoServlet pDroplet, List<String> pArgs, PrintStream pOut) throws Exception {
    Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    for (String arg : pArgs) {
      int idx = arg.indexOf('=');
      if (idx < 1) {
        throw new IllegalArgumentException("Expected: <droplet path> service name=value ...");
      }
      parameters.put(arg.substring(0, idx), arg.substring(idx + 1));
    }
    DynamoHttpServletRequest request = new DynamoHttpServletRequest(parameters);
    ServletUtil.setCurrentRequest(request);
    try {
      pDroplet.service(request, new DynamoHttpServletResponse());
    } finally {
      ServletUtil.setCurrentRequest(null);
    }
    print(request.getRenderedParameters(), pOut);
  }

  static final Object VOID = new Object();

  Object invoke(Object pComponent, String pPath, String pMethod, List<String> pArgs)
    throws ReflectiveOperationException {
    IllegalArgumentException failure = null;
    for (Method method : pComponent.getClass().getMethods()) {
      if (method.getName().equals(pMethod) && method.getParameterCount() == pArgs.size()) {
        Object[] values = new Object[pArgs.size()];
        try {
          for (int i = 0; i < values.length; i++) {
            values[i] = convert(pArgs.get(i), method.getParameterTypes()[i], pPath);
          }
        } catch (IllegalArgumentException e) {
          failure = e;
          continue;
        }
        Object result = method.invoke(pComponent, values);
        return method.getReturnType() == void.class ? VOID : result;
      }
    }
    if (failure != null) {
      throw failure;
    }
    throw new NoSuchMethodException(pMethod + " with " + pArgs.size() + " arguments");
  }

  static List<String> splitWords(String pLine) {
    List<String> words = new ArrayList<String>();
    StringBuilder word = null;
    boolean quoted = false;
    for (char c : pLine.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (word == null) word = new StringBuilder();
      } else if (Character.isWhitespace(c) && !quoted) {
        if (word != null) words.add(word.toString());
        word = null;
      } else {
        if (word == null) word = new StringBuilder();
        word.append(c);
      }
    }
    if (word != null) words.add(word.toString());
    return words;
  }

  static void print(Object pResult, PrintStream pOut) {
    if (pResult == VOID) {
      return;
    }
    if (pResult instanceof Object[]) {
      for (Object element : (Object[]) pResult) {
        pOut.println(format(element));
      }
    } else if (pResult instanceof Collection) {
      for (Object element : (Collection<?>) pResult) {
        pOut.println(format(element));
      }
    } else {
      pOut.println(format(pResult));
    }
  }

  static String format(Object pValue) {
    if (pValue instanceof RepositoryItem) {
      RepositoryItem item = (RepositoryItem) pValue;
      try {
        return item.getItemDescriptor().getItemDescriptorName() + ":" + item.getRepositoryId();
      } catch (RepositoryException e) {
        return String.valueOf(item);
      }
    }
    if (pValue instanceof Throwable) {
      return pValue.getClass().getName() + ": " + ((Throwable) pValue).getMessage();
    }
    return String.valueOf(pValue);
  }
}
