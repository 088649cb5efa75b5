// Stand-in for the outside persistence framework: the table view service, the same view service
// under its other name.
package com.adventnet.customview.ejb;

import javax.ejb.RemoteHome;
import javax.ejb.Stateless;

@Stateless(name = "TableViewManager")
@RemoteHome(EJBRemoteCustomViewManagerHome.class)
public class TableViewManagerBean extends CustomViewManagerBean {
}
