// Stand-in for the FaceUnity beauty module of Zego's sample (not published anywhere): a colour filter.
package im.zego.expressample.faceu.demo.entity;

public class Filter {
    private final String filterName;

    public Filter(String filterName) {
        this.filterName = filterName;
    }

    public String filterName() {
        return filterName;
    }
}
