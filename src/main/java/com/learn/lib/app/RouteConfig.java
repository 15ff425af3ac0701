/*
 * Supplies the routing table and URI scheme to RouterApplication, building the table lazily on
 * first request; by default it maps no hosts, targets FragmentHostActivity and uses the scheme
 * "ldapp".
 */
package com.learn.lib.app;

import com.learn.lib.app.binding.ClassBinding;
import com.learn.lib.app.binding.FieldBinding;

import java.util.HashMap;
import java.util.Map;

public class RouteConfig
{
    private ClassBinding routeTable;

    public RouteConfig()
    {
        super();
    }

    public ClassBinding getRouteTable()
    {
        if (routeTable == null) routeTable = createRouteTable();
        return routeTable;
    }

    protected ClassBinding createRouteTable()
    {
        HashMap<String, FieldBinding> routes = new HashMap<>();
        return new ClassBinding(FragmentHostActivity.class, routes);
    }

    protected String getScheme()
    {
        return "ldapp";
    }
}
