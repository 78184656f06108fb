/*
 * Links the running game to a WebSocket server so annotated static fields can be viewed and
 * changed while it runs. On construction it scans the app's dex for classes in this package,
 * records each field carrying Range under the key SimpleClassName.fieldName, then connects. When
 * the socket opens it registers with a device-ID prefix and sends every recorded field with its
 * type, current value and range; incoming tweakable.changed messages write new values into the
 * fields. Closes schedule reconnects on the main thread.
 */
package game;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import json.JsonReader;
import json.JsonToken;
import json.JsonWriter;
import websocket.WebSocketClient;

public class TweakableUplink extends PlatformService
{
	
	/**
	 * Holds the reflective handle for one annotated field; setAccessible in the constructor lets
	 * later reads and writes reach private fields.
	 */
	private class TweakableField
	{
		public Class<?> clazz;
		public Field field;
		public Range annotation;
		
		
		public TweakableField(Class<?> clazz, Field field, Range annotation) {
			super();
			this.clazz = clazz;
			this.field = field;
			this.annotation = annotation;
			field.setAccessible(true);
		}
		
		public void setValue(Object value)
		{
			try
			{
				// The null target means only static fields work. Numbers arrive as Float, so
				// they are rounded to an Integer for int fields.
				if (value instanceof Float && (field.getType() == int.class || field.getType() == Integer.class))
					value = Math.round((Float)value);
				field.set(null, value);
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		
	}
	
	private static final String SERVER_URL = null;

	/**
	 * Static guard so init runs its body at most once per process, even when the preference is off
	 * and no instance is made.
	 */
	private static boolean registered;
	
	private WebSocketClient client;
	
	private Handler handler;
	
	private HashMap<String, TweakableField> tweakables = new HashMap<String, TweakableField>();
	
	/**
	 * Counts closes since the last successful open; after three closes in a row the next attempt
	 * waits 3000 ms, and onOpen resets it to 0.
	 */
	private int retryCount = 0;
	
	private String prefix;
	
	
	
	private TweakableUplink(Context context)
	{
		// Device identifier plus a dot, sent to the server in the client.register message.
		prefix = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + ".";
		
		// Scanning runs before connect so the map is complete by the time onOpen sends it.
		scanTweakables(context);
		connect();
	}
	
	
	private void connect()
	{
	    client = new WebSocketClient(URI.create(SERVER_URL), new WebSocketClient.Listener()
	    {

	        @Override
	        public void onClose(int code, String reason)
	        {
	        	client = null;
	        	
	        	if (handler == null)
	        	{
	        		// The handler is created once and bound to the main thread's Looper.
	        		handler = new Handler(Looper.getMainLooper());
	        	}
	        	
	        	// reconnect, waiting one second longer after each failed attempt
	        	handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						connect();
					}
				}, 1000*(++retryCount));
	        }

	        @Override
	        public void onOpen()
	        {
	        	retryCount = 0;
	        	
	        	sendRegisterClient();
	        	sendAllTweakables();
	        }

	        @Override
	        public void onBinaryMessage(byte[] data)
	        {
	        }

	        @Override
	        public void onError(java.lang.Exception e)
	        {
	        	e.printStackTrace();
	        }

	        @Override
	        public void onTextMessage(String message)
	        {
	        	handleMessage(message);
	        }

	    }, null);
	    client.connect();
	}
	
	private void scanTweakables(Context context)
	{
		try
		{
			@SuppressWarnings("deprecation")
			DexFile df = new DexFile(context.getPackageCodePath());
			
			for(Enumeration<String> classNames = df.entries(); classNames.hasMoreElements();)
			{
				String className = classNames.nextElement();
				
				if (className.startsWith(getClass().getPackage().getName()))
				{
					// Load failures are caught per class so one class that fails to load does not
					// end the scan.
					try
					{
						Class<?> clazz = getClass().getClassLoader().loadClass(className);
						registerClass(clazz);
					} catch(NoClassDefFoundError e)
					{
						e.printStackTrace();
					} catch (ClassNotFoundException e)
					{
						e.printStackTrace();
					}
				}
					
			}
			df.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void registerClass(Class<?> clazz)
	{
		Field[] fields = clazz.getDeclaredFields();
		
		for(Field f : fields)
		{
			if (f.isAnnotationPresent(Range.class))
			{
				Range r = f.getAnnotation(Range.class);
				
				TweakableField tf = new TweakableField(clazz, f, r);
				
				// Two fields with the same simple class name and field name share a key; the later
				// put replaces the earlier.
				tweakables.put(clazz.getSimpleName()+"."+f.getName(), tf);
			}
		}
	}
	
	public static void init(Context context)
	{
		if (registered)
			return;
		
		registered = true;
		
		if (GameApp.getPrefs().getBoolean("uplinkEnabled", false))
			instance = new TweakableUplink(context);
	}
	
	/**
	 * Parses one JSON object, keeping op, name and value; numbers become Float, while min, max,
	 * type and other keys are read and dropped. For example
	 * {"op":"tweakable.changed","name":"Player.speed","value":2.6} reaching an int field stores 3
	 * after rounding in setValue.
	 */
	private void handleMessage(String message)
	{
		StringReader r = new StringReader(message);
		JsonReader json = new JsonReader(r);
		
		String op = null;
		String name = null;
		Object value = null;
		
		try
		{
			json.beginObject();
			while (json.hasNext())
			{
				
				String k = json.nextName();
				
				if (k == null)
					return;
				
				if (k.equals("op"))
					op = json.nextString();
				else if (k.equals("name"))
					name = json.nextString();
				else if (k.equals("value"))
				{
					JsonToken t = json.peek();
					
					if (t == JsonToken.NUMBER)
						value = (float)json.nextDouble();
					else if (t == JsonToken.STRING)
						value = json.nextString();
					else if (t == JsonToken.BOOLEAN)
						value = json.nextBoolean();
				} else if (k.equals("min"))
					json.skipValue();
				else if (k.equals("max"))
					json.skipValue();
				else if (k.equals("type"))
					json.nextString();
				else
					json.skipValue();
				
				
			
			}
			
			json.endObject();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Only tweakable.changed for a known name has an effect; after an IOException, whatever
		// was parsed before it is still applied.
		if (op != null)
		{
			if (op.equals("tweakable.changed"))
			{
				TweakableField tf = tweakables.get(name);
				
				if (tf != null)
					tf.setValue(value);
			}
		}
	}
	
	private void sendRegisterClient()
	{
		StringWriter w = new StringWriter();
		JsonWriter writer = new JsonWriter(w);
		
		try
		{
			writer.beginObject();
	
			writer.name("op");
			writer.value("client.register");
			writer.name("prefix");
			writer.value(prefix);
			
			writer.endObject();
			
			client.send(w.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void sendAllTweakables()
	{
		for(Map.Entry<String, TweakableField> entry : tweakables.entrySet())
		{
			StringWriter w = new StringWriter();
			JsonWriter writer = new JsonWriter(w);
			
			try
			{
				writer.beginObject();
		
				writer.name("op");
				writer.value("tweakable.register");
				writer.name("name");
				writer.value(entry.getKey());
				writer.name("type");
				
				Object defaultValue;
				try
				{
					// The field's current static value is sent as the default; a field that cannot
					// be read is skipped by continue.
					defaultValue = entry.getValue().field.get(null);
				} catch (IllegalAccessException e1)
				{
					e1.printStackTrace();
					continue;
				}
				
				// The type tag comes from the boxed runtime class of the value: Float, Integer,
				// String or Boolean.
				if (defaultValue instanceof Float)
				{
					writer.value("float");
					writer.name("default");
					writer.numberValue((Float)defaultValue);
				} else if (defaultValue instanceof Integer)
				{
					writer.value("int");
					writer.name("default");
					writer.numberValue((Integer)defaultValue);
				} else if (defaultValue instanceof String)
				{
					writer.value("string");
					writer.name("default");
					writer.value((String)defaultValue);
				} else if (defaultValue instanceof Boolean)
				{
					writer.value("boolean");
					writer.name("default");
					writer.booleanValue((Boolean)defaultValue);
				}
				
				// Bounds are sent only when they differ, so a Range with min and max both 0 yields
				// no min or max keys.
				if (entry.getValue().annotation.min() != entry.getValue().annotation.max())
				{
					writer.name("min");
					writer.doubleValue(entry.getValue().annotation.min());
					writer.name("max");
					writer.doubleValue(entry.getValue().annotation.max());
				}
				
				writer.endObject();
				
				client.send(w.toString());
				
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports an event in the tweakable.register shape, with the event name as name, the parameter
	 * name as type and the parameter value as default.
	 */
	@Override
	public void logEventWithParams(String eventName, String paramName, String paramValue)
	{
		StringWriter w = new StringWriter();
		JsonWriter writer = new JsonWriter(w);
		
		try
		{
			writer.beginObject();
	
			writer.name("op"); writer.value("tweakable.register");
			writer.name("name"); writer.value(eventName);
			writer.name("type"); writer.value(paramName);
			writer.name("default"); writer.value(paramValue);
			
			writer.endObject();
			
			// client is read once into a local so the null check and send use the same reference
			// even if onClose clears the field meanwhile; with no connection the message is
			// dropped.
			WebSocketClient c = client;
			if (c != null)
				c.send(w.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void setUserProperty(String propertyName, String paramValue)
	{
		StringWriter w = new StringWriter();
		JsonWriter writer = new JsonWriter(w);
		
		try
		{
			writer.beginObject();
	
			writer.name("op"); writer.value("tweakable.set");
			writer.name("name"); writer.value(propertyName);
			writer.name("value"); writer.value(paramValue);

			writer.endObject();
			
			WebSocketClient c = client;
			if (c != null)
				c.send(w.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
}
