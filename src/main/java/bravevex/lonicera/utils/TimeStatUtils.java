/*
 * Measures elapsed wall-clock milliseconds since start, either from one shared untagged start time
 * or per tag from a static map, and logs the result. start(tag) also overwrites the untagged start
 * time.
 */
package bravevex.lonicera.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TimeStatUtils {
    private static long start;
    private static Map<String, Long> map = new HashMap<String, Long>();
    public static void start(){
        start = System.currentTimeMillis();
    }

    public static void start(String tag){
        start = System.currentTimeMillis();
        map.put(tag,start);
    }

    public static long consume(){
        return System.currentTimeMillis() - start;
    }
    
    public static long consume(String tag){
    	if(map.get(tag)!=null){
    		return System.currentTimeMillis() - map.get(tag);
    	}
        // An unknown tag returns 0 instead of failing.
        return 0;
    }

    public static void printConsume(){
        Log.i("TAG", "consume time:" + consume());
    }
    
    public static void printConsume(String tag){
        Log.i(tag, "consume time:" + consume(tag));
    }
}
