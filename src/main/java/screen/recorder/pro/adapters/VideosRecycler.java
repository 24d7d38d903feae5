/*
 * Declares the two parameterless callbacks that ListFilesAdapter implements as empty methods.
 */
package screen.recorder.pro.adapters;

interface VideosRecycler {

    void updateDialog();

    void deleteDialog();

}
