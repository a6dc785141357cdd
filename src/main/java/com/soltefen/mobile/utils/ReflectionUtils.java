/*
 * Resolves classes, fields, methods and constructors by name through Java reflection, then reads,
 * invokes or instantiates them, turning caught failures into null or false. Resolved Field, Method
 * and Class objects go into three static HashMaps shared by every caller, so repeated lookups skip
 * reflection; clearCaches() empties them. The static initializer builds the singleton, replaces
 * four of the working class and field names, and probes once for the SDK's R class and Firebase
 * Performance. Only then does it create the caches, so those probes must not use them.
 */
package com.soltefen.mobile.utils;

import android.text.TextUtils;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A ReflectionUtils class that is responsible for getting a class by reflection
 * It caches all the information it gets to not perform the same invocation if not needed.
 * The class fails quietly if it cannot get a class or perform an invocation.
 */
public class ReflectionUtils {

    public static final String WINDOW_MANAGER_GLOBAL_CLASS = "android.view.WindowManagerGlobal";
    public static final String WINDOW_MANAGER_IMPL_CLASS = "android.view.WindowManagerImpl";
    public static final String GET_INSTANCE_METHOD = "getInstance";
    public static final String GET_DEFAULT_METHOD = "getDefault";
    /**
     * The "impl" names and their non-impl counterparts are two candidate locations of PhoneWindow
     * and its DecorView; the static initializer switches the working names to PHONE_WINDOW_CLASS
     * and DECOR_VIEW_COMPAT_CLASS.
     */
    public static final String PHONE_WINDOW_IMPL_CLASS = "com.android.internal.policy.impl.PhoneWindow";
    public static final String PHONE_WINDOW_CLASS = "com.android.internal.policy.PhoneWindow";
    public static final String DECOR_VIEW_IMPL_CLASS = "com.android.internal.policy.impl.PhoneWindow$DecorView";
    public static final String DECOR_VIEW_CLASS = "com.android.internal.policy.PhoneWindow$DecorView";
    public static final String DECOR_VIEW_COMPAT_CLASS = "com.android.internal.policy.DecorView";
    public static final String OUTER_INSTANCE_FIELD = "this$0";
    public static final String WINDOW_FIELD = "mWindow";
    public static final String STREAM_HANDLERS_FIELD = "streamHandlers";
    public static final String HANDLERS_FIELD = "handlers";
    public static final String FIREBASE_PERFORMANCE_CLASS = "com.google.firebase.perf.FirebasePerformance";
    public static final String SOLTEFEN_R_CLASS = "com.soltefen.mobile.R";
    /**
     * Both flags are computed once in the static initializer; their getters return the stored
     * value without probing again.
     */
    public static final boolean hasFirebasePerformance;
    public static final boolean hasRClass;
    public static final Logger logger = LogFactory.getLogger(ReflectionUtils.class);
    /**
     * The singleton holds no instance state: every instance method works on the static caches, so
     * all callers share them.
     */
    public static ReflectionUtils INSTANCE;
    /**
     * One map holds three key forms: "class_field" from getFieldFromObject, "class_type" from
     * findFirstFieldFromObjectByType and "class_index" from getFieldFromObjectByIndex.
     */
    public static Map<String, Field> fieldCache;
    /**
     * Keys are "class_method-" plus the runtime type names of the arguments joined by "_", so
     * calls with differently typed arguments get separate entries.
     */
    public static Map<String, Method> methodCache;
    /**
     * Class objects by name, shared by instanceOf and newInstance.
     */
    public static Map<String, Class> classCache;

    /**
     * Working names start with these values; the static initializer then overwrites
     * phoneWindowClassName, decorViewClassName, windowFieldName and handlersFieldName.
     */
    public static String windowManagerGlobalClassName = WINDOW_MANAGER_GLOBAL_CLASS;
    public static String getInstanceMethodName = GET_INSTANCE_METHOD;
    public static String phoneWindowClassName = PHONE_WINDOW_IMPL_CLASS;
    public static String decorViewClassName = DECOR_VIEW_IMPL_CLASS;
    public static String windowFieldName = OUTER_INSTANCE_FIELD;
    public static String popupDecorViewClassName = "android.widget.PopupWindow$PopupDecorView";
    public static String handlersFieldName = STREAM_HANDLERS_FIELD;



    static {
        INSTANCE = new ReflectionUtils();
        phoneWindowClassName = PHONE_WINDOW_CLASS;
        decorViewClassName = DECOR_VIEW_COMPAT_CLASS;
        windowFieldName = WINDOW_FIELD;
        handlersFieldName = HANDLERS_FIELD;

        // isClassExist does not read the caches, which are still null until the assignments below.
        hasRClass = isClassExist(SOLTEFEN_R_CLASS);
        hasFirebasePerformance = isClassExist(FIREBASE_PERFORMANCE_CLASS);
        fieldCache = new HashMap<String, Field>();
        methodCache = new HashMap<String, Method>();
        classCache = new HashMap<String, Class>();
    }

    /**
     * Later calls resolve classes, fields and methods through reflection again and refill the
     * maps.
     */
    public static void clearCaches() {
        fieldCache.clear();
        methodCache.clear();
        classCache.clear();
    }

    /**
     * @return an instance of {@link ReflectionUtils}
     */
    public static ReflectionUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Calls a static method chosen only by parameter count, ignoring its name and types, without
     * caching. For params ("a", 1), any declared two-parameter method qualifies, and when several
     * do, the last in getDeclaredMethods order wins. A null params array, no match, an instance
     * method or any throwable from the call all yield null.
     */
    public static Object invokeStaticMethodFromDeclaredClassByNumberOfParams(Class klass, Object... params) {

        if(params == null){
            return null;
        }

        Object result = null;
        try{

            Method mostSuitableMethod = null;
            Method[] declaredMethods = klass.getDeclaredMethods();

            for(Method  method : declaredMethods ){
                if(params.length == method.getParameterTypes().length){
                    mostSuitableMethod = method;
                }
            }

            if(mostSuitableMethod == null){
                throw new NoSuchMethodException("method from class : " + klass.getName() + " - Not Found!");
            }

            mostSuitableMethod.setAccessible(true);
            result = mostSuitableMethod.invoke(null, params);

        }catch (Throwable t){
            result = null;
        }

        return result;
    }

    /**
     * Class.forName also runs the class's static initializer. Only ClassNotFoundException becomes
     * false, so other loading errors reach the caller.
     */
    public static boolean isClassExist(String className){
        boolean exist;
        try {
            Class.forName(className);
            exist = true;
        } catch (ClassNotFoundException e) {
            exist = false;
        }
        return exist;
    }

    /**
     * @return true if the SDK's internal R class exists
     */
    public static boolean isResourceAvailable() {
        return hasRClass;
    }



    /**
     * Builds argument type names for method cache keys: a null array gives an empty array, and a
     * null element leaves a null entry, e.g. ("x", null, 3) gives [java.lang.String, null,
     * java.lang.Integer].
     */
    public final String[] getArgTypeNames(Object[] args) {
        String[] argTypeNames = new String[0];
        if (args != null) {
            argTypeNames = new String[args.length];
            for (int i = 0 ; i < args.length ; i++) {
                Object field = args[i];
                if (null != field) {
                    argTypeNames[i] = field.getClass().getName();
                }
            }
        }
        return argTypeNames;
    }

    /**
     * Search for a Field by type in the given class
     * @param targetObject the object in which we try to get the field.
     * @param classToSearchIn the name of the class in which to search the field.
     * @param typeToSearchFor the name of the class of the field we are looking for.
     * @return the value of the first field that we found in the given object which is an instance of the requested type.
     */
    public Object findFirstFieldFromObjectByType(Object targetObject, String classToSearchIn, String typeToSearchFor) {
        Object result = null;

        if(targetObject != null && classToSearchIn != null && typeToSearchFor != null){

            String fieldKey = classToSearchIn + "_" + typeToSearchFor;

            Field field = fieldCache.get(fieldKey);

            try {

                if (field == null) {
                    Class klass = Class.forName(classToSearchIn);
                    Field[] declaredFields = klass.getDeclaredFields();

                    for(Field f: declaredFields){
                        if(f.getType().getName().equals(typeToSearchFor)){
                            f.setAccessible(true);
                            field = f;
                            // Only a hit is cached; when nothing matches, every call scans the
                            // declared fields again and returns null.
                            fieldCache.put(fieldKey,field);
                            break;
                        }
                    }
                }

                if(field != null){
                    result = field.get(targetObject);
                }

            } catch (Throwable t) {

                // Failures, such as a class that cannot be loaded or a target object of another
                // class, are logged and give null.
                logger.log('e', "failed to find " + typeToSearchFor  + " in " + classToSearchIn ,t,new Object[0]);
            }
        }
        return result;
    }

    /**
     * Reads a field declared directly on className, since getDeclaredField does not search
     * superclasses, and caches the Field under "className_fieldName". A null className makes
     * Class.forName throw, which the catch turns into null.
     */
    public Object getFieldFromObject(Object targetObject, String className, String fieldName) {
        Object result = null;
        if(targetObject != null && fieldName != null){
            String fieldKey = className + "_" + fieldName;
            Field field = fieldCache.get(fieldKey);
            try {

                if (field == null) {
                    Class klass = Class.forName(className);
                    field = klass.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    fieldCache.put(fieldKey,field);
                }

                result = field.get(targetObject);
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }


    /**
     * Takes the field at position fieldIndex in className's getDeclaredFields array and caches it
     * under "className_index"; an index outside the array throws inside the try and gives null.
     */
    public Object getFieldFromObjectByIndex(Object targetObject, String className, int fieldIndex) {

        Object result = null;

        if(targetObject == null){
            return result;
        }


        String fieldKey = className + "_" + fieldIndex;

        Field field = fieldCache.get(fieldKey);

        try {

            if (field == null) {
                Class klass = Class.forName(className);
                Field[] declaredFields = klass.getDeclaredFields();
                field = declaredFields[fieldIndex];
                field.setAccessible(true);
                fieldCache.put(fieldKey, field);
            }

            result = field.get(targetObject);
        } catch (Throwable e) {
            result = null;
        }
        return result;
    }


    /**
     * An empty name, a null object or a class that cannot be loaded all give false; a found Class
     * is cached for later calls and for newInstance.
     */
    public boolean instanceOf(String className, Object obj) {
        if (!TextUtils.isEmpty(className) && obj != null) {
            try {
                Class classToCheck = classCache.get(className);
                if (classToCheck == null ) {
                    classToCheck = Class.forName(className);
                    classCache.put(className, classToCheck);
                }
                return classToCheck.isInstance(obj);
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    /**
     * Invokes a method declared on className, matched by name and argument count. A cached Method
     * is reused when the same name and the same argument runtime types were seen before.
     */
    public Object invokeMethodFromObject(Object targetObject, String className, String methodName, Object... params) throws NoSuchMethodException {

        Object result = null;

        if(targetObject != null && methodName != null){
            // E.g. className "a.B", methodName "run" and params ("x", 2) give key
            // "a.B_run-java.lang.String_java.lang.Integer".
            String methodKey = className + "_" + methodName + "-" + TextUtils.join("_" , getArgTypeNames(params));

            Method method = methodCache.get(methodKey);

            try {

                if (method == null) {
                    Class klass = Class.forName(className);
                    Method[] declaredMethods = klass.getDeclaredMethods();

                    for(Method  m : declaredMethods ){
                        if(m.getName().equals(methodName)) {
                            // With null params, any overload of that name matches; otherwise the
                            // count must be equal. When several overloads qualify, the last one in
                            // getDeclaredMethods order is kept.
                            if (params == null || params.length == m.getParameterTypes().length) {
                                method = m;
                            }
                        }
                    }

                    if(method == null){
                        // This is caught by the handler below, so a missing method returns null
                        // instead of reaching the caller despite the throws clause.
                        throw new NoSuchMethodException("method : " + methodName + " from class : " + className + " - Not Found!");
                    }
                    method.setAccessible(true);
                    methodCache.put(methodKey,method);

                }

                result = method.invoke(targetObject,params);
            } catch (Exception e) {
                // Lookup failures, a wrong receiver type and exceptions from the invoked method
                // all end as null, indistinguishable from a method that returned null.
                result = null;
            }
        }
        return result;
    }

    /**
     * Static counterpart of invokeMethodFromObject, using the same methodCache key format and the
     * same name-and-count matching.
     */
    public Object invokeStaticMethodFromClass(String className, String methodName, Object... params) {
        Object result = null;

        if( methodName == null){
            return result;
        }

        String methodKey = className + "_" + methodName + "-" + TextUtils.join("_" , getArgTypeNames(params));
        Method method = methodCache.get(methodKey);

        try {

            if (method == null) {
                Class klass = Class.forName(className);
                Method[] declaredMethods = klass.getDeclaredMethods();

                for(Method  m : declaredMethods ){
                    if(m.getName().equals(methodName)){
                        if(params == null || params.length == m.getParameterTypes().length ){
                            method = m;
                        }
                    }
                }


                if(method == null){
                    throw new NoSuchMethodException("method : " + methodName + " from class : " + className + " - Not Found!");
                }
                method.setAccessible(true);
                methodCache.put(methodKey,method);
            }

            result = method.invoke(null,params); // invoking static methods so the given object is null
        } catch (Exception e) {
            // If the chosen method is not static, invoking it with a null receiver throws and the
            // result is null.
            result = null;
        }
        return result;
    }

    /**
     * @return true if firebase perf exists, otherwise false.
     */
    public boolean isFirebasePerformanceExist() {
        return hasFirebasePerformance;
    }

    /**
     * Creates new instance of reflected {@code className}.
     * @param className must be not null or empty.
     * @param params must be not null in case the constructor has any params to pass.
     * @return a new instance of reflected class, will be cached.
     */
    public Object newInstance(String className, Object... params) {
        // Loads className through classCache and builds an instance with the first public
        // constructor whose parameter count matches. Only the Class is cached; each call creates a
        // new object.
        try {
            if (!TextUtils.isEmpty(className)) {
                Class klass = classCache.get(className);
                if (klass == null) {
                    klass = Class.forName(className);
                    classCache.put(className, klass);
                }
                // A null params array counts as zero arguments, selecting a no-arg constructor.
                int paramCount = params == null ? 0 : params.length;
                // getConstructors lists public constructors only, so non-public ones are never
                // tried.
                for (Constructor constructor : klass.getConstructors()) {
                    if (constructor.getParameterTypes().length == paramCount) {
                        try {
                            constructor.setAccessible(true);
                            // An IllegalArgumentException from mismatched argument types moves on
                            // to the next candidate: with constructors Y(int) and Y(String) and
                            // params ("a"), a failed Y(int) attempt is followed by Y(String).
                            return constructor.newInstance(params);
                        } catch (IllegalArgumentException ignore) {
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        // Reached when the name is empty, no constructor fits, or another throwable was caught,
        // including one raised inside the constructor itself.
        return null;
    }
}
