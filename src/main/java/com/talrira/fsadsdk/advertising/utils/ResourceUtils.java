/*
 * Resolves Android resource IDs at runtime, either through Resources.getIdentifier or by
 * reflecting over the generated R class of a given package.
 */
package com.talrira.fsadsdk.advertising.utils;

import android.content.Context;

public class ResourceUtils {
    
    public static int getIdAssignedByR(Context context, String identifier){
        // getIdentifier returns 0 when no id resource with that name exists in the context's own
        // package.
        return context.getResources().getIdentifier(identifier, "id", context.getPackageName());
    }
    
    public static int getResourceIdByName(Context c, String packageName, String className, String identifier)  
    {
        // This stays 0 when no nested R class matches className, or when a reflection error is
        // caught below.
        int id = 0;
        try
        {
            Class<?> classA = null;
            Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
            for (int i=0; i<classes.length; i++)
            {
                // Nested R classes have binary names like "pkg.R$drawable". The part after "$" is
                // compared with className, for example "drawable".
                if (classes[i].getName().split("\\$")[1].equals(className))
                {
                    classA = classes[i];
                    break;
                }
            }

            if (classA != null)
                id = classA.getField(identifier).getInt(classA);
        }
        catch(ClassNotFoundException e){
            AdUtils.log("Failed to find .R class, searching by identifier");
            // Without an R class, className is used as the resource type for getIdentifier, so it
            // must be a type name such as "layout".
            return c.getResources().getIdentifier(identifier, className, packageName);
            
        }
        catch (IllegalArgumentException e) { e.printStackTrace(); }
        catch (SecurityException e) { e.printStackTrace(); }
        catch (IllegalAccessException e) { e.printStackTrace(); }
        catch (NoSuchFieldException e) { e.printStackTrace(); }
        return(id);
    }
}
