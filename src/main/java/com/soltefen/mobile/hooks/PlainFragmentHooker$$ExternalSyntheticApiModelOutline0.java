/*
 * Static helpers that each perform a single platform operation: casting an object to the platform
 * FragmentLifecycleCallbacks type, creating a MeasuredText.Builder over a char array, and
 * obtaining the strong SecureRandom instance. The rest are a no-op and setters for
 * BitmapFactory.Options output config and color space fields.
 */
package com.soltefen.mobile.hooks;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class PlainFragmentHooker$$ExternalSyntheticApiModelOutline0
{
    public static android.app.FragmentManager.FragmentLifecycleCallbacks toFragmentLifecycleCallbacks(Object obj)
    {
        // Throws ClassCastException when obj is not such a callback.
        return (android.app.FragmentManager.FragmentLifecycleCallbacks) obj;
    }

    public static android.graphics.text.MeasuredText.Builder createMeasuredTextBuilder(char[] achar)
    {
        return new android.graphics.text.MeasuredText.Builder(achar);
    }

    public static SecureRandom createStrongSecureRandom()
        throws NoSuchAlgorithmException
    {
        // Throws NoSuchAlgorithmException when the platform offers no strong algorithm.
        return SecureRandom.getInstanceStrong();
    }

    public static void noOp()
    {
        // no-op
    }

    public static void setOutConfig(android.graphics.BitmapFactory.Options options, android.graphics.Bitmap.Config config)
    {
        options.outConfig = config;
    }

    public static void setInPreferredColorSpace(android.graphics.BitmapFactory.Options options, android.graphics.ColorSpace space)
    {
        options.inPreferredColorSpace = space;
    }

    public static void setOutColorSpace(android.graphics.BitmapFactory.Options options, android.graphics.ColorSpace space)
    {
        options.outColorSpace = space;
    }
}
