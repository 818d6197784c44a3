/*
 * Abstract base that joins Binder with IInterface and adds no members.
 */
package devicemanager.watcher;

import android.os.Binder;
import android.os.IInterface;

public abstract class InterfaceBinder extends Binder implements IInterface {
}
