// Stand-in for the outside persistence framework: the view service's remote view.
package com.adventnet.customview;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CustomViewManager extends EJBObject {

	ViewData getData(CustomViewRequest request) throws CustomViewException, RemoteException;
}
