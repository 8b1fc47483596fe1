/*
 * Lazily builds a single FURenderer that tracks up to 4 faces. On first access it initialises the
 * FU library and reapplies the beauty settings held in BeautyParameterModel, so every user of the
 * renderer starts with the last chosen values. getFuRenderer exposes the same instance to Java
 * callers.
 */
package core

import im.zego.expresssample.faceu.demo.R
import im.zego.expressample.faceu.demo.faceunity.FURenderer
import im.zego.expressample.faceu.demo.view.entity.BeautyParameterModel

/**
 * Kotlin's lazy is synchronized by default, so concurrent first accesses build the renderer only
 * once.
 */
val fuRenderer by lazy {
    FURenderer.Builder(appCtx)
        .maxFaces(4)
        .inputTextureType(0)
        .setOnTrackingStatusChangedListener { status -> printInfo { "FURenderer onTrackingStatusChanged $status" } }
        .build()
        .also {
            FURenderer.initFURenderer(appCtx)
            useLastBeautyParams(it)
        }
}

/**
 * The property above already produces a JVM method named getFuRenderer, so this function is
 * renamed to fuRendererOf to avoid a signature clash.
 */
@JvmName("fuRendererOf")
fun getFuRenderer() = fuRenderer

/**
 * Each slider value is looked up by its view id and passed to the matching renderer setter.
 */
private fun useLastBeautyParams(renderer: FURenderer) {
    renderer.onSkinDetectSelected(BeautyParameterModel.getValue(R.id.beauty_box_skin_detect))
    renderer.onHeavyBlurSelected(BeautyParameterModel.getValue(R.id.beauty_box_heavy_blur))
    renderer.onBlurLevelSelected(BeautyParameterModel.getValue(R.id.beauty_box_blur_level))
    renderer.onColorLevelSelected(BeautyParameterModel.getValue(R.id.beauty_box_color_level))
    renderer.onRedLevelSelected(BeautyParameterModel.getValue(R.id.beauty_box_red_level))
    renderer.onEyeBrightSelected(BeautyParameterModel.getValue(R.id.beauty_box_eye_bright))
    renderer.onToothWhitenSelected(BeautyParameterModel.getValue(R.id.beauty_box_tooth_whiten))
    renderer.onEyeEnlargeSelected(BeautyParameterModel.getValue(R.id.beauty_box_eye_enlarge))
    renderer.onCheekThinningSelected(BeautyParameterModel.getValue(R.id.beauty_box_cheek_thinning))
    renderer.onCheekNarrowSelected(BeautyParameterModel.getValue(R.id.beauty_box_cheek_narrow))
    renderer.onCheekVSelected(BeautyParameterModel.getValue(R.id.beauty_box_cheek_v))
    renderer.onCheekSmallSelected(BeautyParameterModel.getValue(R.id.beauty_box_cheek_small))
    renderer.onIntensityChinSelected(BeautyParameterModel.getValue(R.id.beauty_box_intensity_chin))
    renderer.onIntensityForeheadSelected(BeautyParameterModel.getValue(R.id.beauty_box_intensity_forehead))
    renderer.onIntensityNoseSelected(BeautyParameterModel.getValue(R.id.beauty_box_intensity_nose))
    renderer.onIntensityMouthSelected(BeautyParameterModel.getValue(R.id.beauty_box_intensity_mouth))
    // A filter is applied only when one is selected and it has a stored level; otherwise the
    // renderer keeps its own filter.
    BeautyParameterModel.sFilter?.filterName()?.run {
        BeautyParameterModel.sFilterLevel?.get(this)?.let { filterLevel ->
            renderer.onFilterNameSelected(this)
            renderer.onFilterLevelSelected(filterLevel)
        }
    }
}
