/*
 * Callback contract for passing received data of any type onward.
 */
package software.pritanor.tcp;

public interface DataReceiver {

    void receiveData(Object data);

}
