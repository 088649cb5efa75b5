// Stand-in for the outside persistence framework: the view service's home.
package com.adventnet.customview.ejb;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewManager;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EJBRemoteCustomViewManagerHome extends EJBHome {

	CustomViewManager create() throws CustomViewException, CreateException, RemoteException;
}
