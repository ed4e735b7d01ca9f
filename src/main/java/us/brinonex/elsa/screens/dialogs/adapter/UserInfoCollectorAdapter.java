/*
 * Lists answers whose clicks edit the caller's selectedAnswers list in place, as a toggled set for
 * MULTI_SELECT or as a single choice for SINGLE_SELECT. For SINGLE_SELECT the adapter also keeps
 * the chosen row in selectedPosition and redraws all rows after a change, so the tick follows the
 * new choice.
 */
package us.brinonex.elsa.screens.dialogs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.firebase.model.InfoCollectorAnswerType;
import us.brinonex.elsa.firebase.model.UserAnswer;

public class UserInfoCollectorAdapter extends RecyclerView.Adapter<UserInfoCollectorAdapter.AnswerViewHolder> {

    static final class AnswerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout contentLayout;
        ImageView tickIcon;
        TextView answerText;

        AnswerViewHolder(View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.content_layout);
            tickIcon = itemView.findViewById(R.id.tick_icon);
            answerText = itemView.findViewById(R.id.answer_view);
        }
    }

    private final List<UserAnswer> answers;
    private final List<UserAnswer> selectedAnswers;
    private final InfoCollectorAnswerType answerType;
    /**
     * Row of the current single choice; -1 means none has been chosen through this adapter.
     */
    private int selectedPosition = -1;

    public UserInfoCollectorAdapter(List<UserAnswer> answers, List<UserAnswer> selectedAnswers, InfoCollectorAnswerType answerType) {
        this.answers = answers;
        this.selectedAnswers = selectedAnswers;
        this.answerType = answerType;
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so a holder is not reused for
        // another position.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull AnswerViewHolder holder, int position) {
        final UserAnswer answer = answers.get(position);
        holder.answerText.setText(answer.getAnswer());

        if (answerType == InfoCollectorAnswerType.SINGLE_SELECT) {
            holder.tickIcon.setImageResource(((selectedPosition != -1 && holder.getAdapterPosition() == selectedPosition)) ? R.drawable.msurvey_select : R.drawable.msurvey_unselect);
        }

        // Add listener and handle click
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = selectedAnswers.contains(answer);

                if (answerType == InfoCollectorAnswerType.MULTI_SELECT) {
                    // Toggles membership; the icon follows the state before the toggle, so a
                    // removed answer shows unselected and an added one selected.
                    if (selected) {
                        selectedAnswers.remove(answer);
                    } else {
                        selectedAnswers.add(answer);
                    }
                    holder.tickIcon.setImageResource(selected ? R.drawable.msurvey_unselect : R.drawable.msurvey_select);
                } else if (answerType == InfoCollectorAnswerType.SINGLE_SELECT) {
                    // Clicking the current choice again changes nothing, so a single choice cannot
                    // be cleared here.
                    if (selected) {
                        return;
                    }

                    selectedAnswers.add(answer);

                    //Remove the selected item if newly item clicked.
                    if (selectedPosition > -1 && selectedPosition < answers.size()) {
                        final UserAnswer selectedAnswer = answers.get(selectedPosition);
                        selectedAnswers.remove(selectedAnswer);
                    }

                    selectedPosition = holder.getAdapterPosition();
                    // A full refresh rebinds every row so the earlier row's tick turns back to
                    // unselected.
                    UserInfoCollectorAdapter.this.notifyDataSetChanged();
                }
            }
        });
    }

    @NonNull
    @Override
    public AnswerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.multi_answer_item_entry, viewGroup, false);
        return new AnswerViewHolder(itemView);
    }
}
