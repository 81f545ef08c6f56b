/* Stand-in for the AMap SDK's Marker (not served by any registry): a point on the map with a title, snippet, icon and attached object, kept by its AMap. */
package com.amap.api.maps.model;

public final class Marker {
    private static int sCount;

    private final String id;
    private OverlayHost host;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private Object object;
    private boolean visible = true;

    public Marker(MarkerOptions options, OverlayHost host) {
        synchronized (Marker.class) {
            sCount++;
            this.id = "Marker" + sCount;
        }
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    /** Icon rotation in degrees; accepted, as this map draws no icons. */
    public void setRotateAngle(float angle) {
        changed();
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isVisible() {
        return visible;
    }

    /** An open info window is hidden with its marker and comes back when the marker does. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public void showInfoWindow() {
        if (host != null && visible) {
            host.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        if (host != null) {
            host.hideInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return host != null && host.isInfoWindowShown(this);
    }

    /** Draws this marker above the others (it is also hit first by taps). */
    public void setToTop() {
        if (host != null) {
            host.bringToTop(this);
        }
    }

    /** Takes the marker (and its info window) off the map. */
    public void remove() {
        if (host != null) {
            OverlayHost h = host;
            h.hideInfoWindow(this);
            h.removeOverlay(this);
            host = null;
        }
    }

    /** Removes the marker and drops its icon and object. */
    public void destroy() {
        remove();
        icon = null;
        object = null;
    }

    public boolean isRemoved() {
        return host == null;
    }

    private void changed() {
        if (host != null) {
            host.markerChanged(this);
        }
    }
}
