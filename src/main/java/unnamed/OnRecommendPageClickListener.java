/*
 * Single-method callback that carries the position of the chosen recommended page.
 */
package unnamed;

public interface OnRecommendPageClickListener {
    void onRecommendPageSelected(int position);
}
