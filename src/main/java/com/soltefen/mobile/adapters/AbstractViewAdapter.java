/*
 * Decides whether an adapter handles a view class by testing it against one target type with
 * isAssignableFrom, and remembers each answer by class name in two sets so later queries are plain
 * lookups. supports consults levelOf first and runs the type test only for names in neither set,
 * then records the result through markSupported or markUnsupported; subclasses supply adapt and
 * may override the no-op restore and isAdapted.
 */
package com.soltefen.mobile.adapters;

import android.app.Dialog;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Base view adapter that matches views against a target type and caches the result
 * per class name.
 */
public abstract class AbstractViewAdapter implements ViewAdapter {

    /**
     * Keyed by Class.getName(); supports puts each name into just one of the two sets, and classes
     * with equal names share an entry.
     */
    public Set<String> supportedNames;
    public Set<String> unsupportedNames;
    public Class<?> targetClass;

    public enum SupportLevel {
        Supported, 
        NotSupported, 
        Unknown
    }
    
    public AbstractViewAdapter(Class<?> targetClass) {
        supportedNames = new HashSet<>();
        unsupportedNames = new HashSet<>();
        this.targetClass = targetClass;
    }
    
    @Override
    public boolean supports(Class<?> clz) {
        SupportLevel level = levelOf(clz);
        switch (level) {
            case Supported: return true;
            case NotSupported: return false;
            case Unknown:
            	// Example: with target EditText, a first query for AutoCompleteTextView (a
            	// subclass) yields true and stores its name as supported, while TextView yields
            	// false and is stored as unsupported; neither is tested again.
            	boolean supports = targetClass.isAssignableFrom(clz);
            	if (supports) {
            		markSupported(clz);
            	}
            	else {
            		markUnsupported(clz);
            	}
            	return supports;
            default:
            	return false;
        }
    }

    @Override
    public boolean restore(View v) {
        return false;
    }
    
    @Override
    public boolean isAdapted(View v) {
        return false;
    }

    public boolean supportsDialog(Dialog dialog) {
        return false;
    }

    public final SupportLevel levelOf(Class<?> clz) {
        return levelOfName(clz.getName());
    }

    public final SupportLevel levelOfName(String name) {
    		 if (supportedNames.contains(name)) {
             return SupportLevel.Supported;
    		 }
    		 if (unsupportedNames.contains(name)) {
             return SupportLevel.NotSupported;
    		 }
    		 return SupportLevel.Unknown;
    }
    
    public final void markSupported(Class<?> clz) {
        String name = clz.getName();
        if (!supportedNames.contains(name)) {
        	supportedNames.add(name);
        }
    }

    public final void markUnsupported(Class<?> clz) {
        String name = clz.getName();
        if (!unsupportedNames.contains(name)) {
        	unsupportedNames.add(name);
        }
    }
    
}
