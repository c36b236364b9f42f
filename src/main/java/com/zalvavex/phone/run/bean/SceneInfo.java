/*
 * Holds a scene name and two int values, res and thumb, all given to the constructor and left
 * public and writable afterwards.
 */
package com.zalvavex.phone.run.bean;

public class SceneInfo {

    public SceneInfo(int res, String name , int thumb){
        this.res = res;
        this.name = name;
        this.thumb = thumb;
    }
    public int res;
    public String name;
    public int thumb;


}
