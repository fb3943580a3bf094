/*
 * Offers list-style controls for HTTP requests; stopWithIndex aborts the single RGHttp request
 * held in the field, if any, whatever index is given.
 */
package ru.lanvera.lanvera.rgclasses;

public class HttpManager {

    private RGHttp rgHttp;

    public int addToList(){
        return 0;
    }

    public void removeFromList(int index){

    }

    public void stopWithIndex(int index){
        if(this.rgHttp != null)
            this.rgHttp.abort();
    }

    public void run(){

    }

    public void stopAll(){

    }

    public int getSizeList(){
        return 0;
    }
}
