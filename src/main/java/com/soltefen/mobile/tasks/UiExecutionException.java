/*
 * Unchecked failure of a waited-for main-thread action in UiThreadExecutor.
 */
package com.soltefen.mobile.tasks;

public class UiExecutionException extends RuntimeException{
    public UiExecutionException(){
    }

    public UiExecutionException(String message){
        super(message);
    }
}
